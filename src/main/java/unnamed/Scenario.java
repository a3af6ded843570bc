/*
 * Loads a world from scenario lines and writes it back in the same format. A line is
 * "officer|general|battle|faction field=value ...", naming public fields; lists are comma separated,
 * Officer[] fields list officer ids and Battle fields name a battle id. A faction line also says
 * ai=AiPlayer or ai=WarAi. Officers come before the cities that list them, battles before the
 * factions. Lines starting with # are comments.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class Scenario {
    public final GameContext context;
    /** One AiPlayer or WarAi per faction, in the order of context.factions. */
    public final List<Object> ais = new ArrayList<>();
    /**
     * Officers and battles are kept by id, both to resolve the ids named in later lines and so
     * that write prints them in ascending id order.
     */
    private final Map<Integer, Officer> officers = new TreeMap<>();
    private final Map<Integer, Battle> battles = new TreeMap<>();

    /**
     * Reads every line of reader. A line naming an unknown kind, field or ai throws an
     * IllegalArgumentException whose message names the line.
     */
    public Scenario(final Reader reader, final long seed) throws IOException {
        // The context already holds all 37 cities, so a general line fills in an existing city,
        // while the other kinds create new objects.
        this.context = new GameContext(seed);
        List<Faction> factions = new ArrayList<>();
        BufferedReader lines = new BufferedReader(reader);
        String line;
        // Number counts every physical line, blanks and comments included, so an error names the
        // line as it stands in the file.
        for(int number = 1; (line = lines.readLine()) != null; number++) {
            line = line.trim();
            if(line.isEmpty() || line.startsWith("#")) {
                continue;
            }

            try {
                this.read(line, factions);
            }
            catch(final RuntimeException | ReflectiveOperationException e) {
                // Any parsing failure, such as a non-numeric value or a general id above 36, is
                // rethrown with the line number, the cause's message and the line itself.
                throw new IllegalArgumentException("line " + number + ": " + e.getMessage() + ": " + line, e);
            }
        }

        this.context.factions = factions.toArray(new Faction[0]);
        Config.factionCount = (byte) factions.size();
    }

    private void read(final String line, final List<Faction> factions) throws ReflectiveOperationException {
        // Words after the first are key=value pairs; a word without '=' maps to an empty value,
        // which fails parsing for a numeric field, and a repeated key keeps only its last value.
        String[] words = line.split("\\s+");
        Map<String, String> values = new LinkedHashMap<>();
        for(int w = 1; w < words.length; w++) {
            String[] pair = words[w].split("=", 2);
            values.put(pair[0], pair.length > 1 ? pair[1] : "");
        }

        // The ai key is taken out before the fields are set, because no class has an ai field; on
        // lines other than faction it is ignored.
        String ai = values.remove("ai");
        Object target;
        switch(words[0]) {
            case "officer":
                target = new Officer();
                break;
            case "general":
                // The id entry stays in values, so the loop below also writes it into the city
                // found here.
                target = this.context.generals[Integer.parseInt(values.get("id"))];
                break;
            case "battle":
                target = new Battle();
                break;
            case "faction":
                target = new Faction();
                break;
            default:
                throw new IllegalArgumentException("unknown kind " + words[0]);
        }

        for(Map.Entry<String, String> value : values.entrySet()) {
            Field field;
            try {
                field = target.getClass().getField(value.getKey());
            }
            catch(final NoSuchFieldException e) {
                throw new IllegalArgumentException("unknown field " + value.getKey());
            }

            this.set(target, field, value.getValue());
        }

        // Officers and battles are registered after their fields are set, so the map key is the id
        // from the line, 0 if it names none; a later line with the same id replaces the map entry.
        if(target instanceof Officer) {
            this.officers.put((int) ((Officer) target).id, (Officer) target);
        }
        else if(target instanceof Battle) {
            this.battles.put((int) ((Battle) target).id, (Battle) target);
        }
        else if(target instanceof Faction) {
            // The ai check comes after the fields are set, and an unknown ai throws before the
            // faction is added, so ais and factions stay the same length.
            if("AiPlayer".equals(ai)) {
                this.ais.add(new AiPlayer(this.context, (Faction) target));
            }
            else if("WarAi".equals(ai)) {
                this.ais.add(new WarAi(this.context, (Faction) target));
            }
            else {
                throw new IllegalArgumentException("unknown ai " + ai);
            }

            factions.add((Faction) target);
        }
    }

    private void set(final Object target, final Field field, final String text) throws IllegalAccessException {
        Class<?> type = field.getType();
        if(type == byte.class) {
            field.setByte(target, Byte.parseByte(text));
        }
        else if(type == short.class) {
            field.setShort(target, Short.parseShort(text));
        }
        else if(type == int.class) {
            field.setInt(target, Integer.parseInt(text));
        }
        else if(type == Battle.class) {
            // A battle id that has not been read yet sets the field to null.
            field.set(target, this.battles.get(Integer.parseInt(text)));
        }
        else if(type.isArray()) {
            // Lists fill the field's own array from slot 0
            Object array = field.get(target);
            // Items go into slots 0 onward and later slots keep their values; a list longer than
            // the array throws and is reported with the line.
            String[] items = text.split(",");
            for(int i = 0; i < items.length; i++) {
                if(type == byte[].class) {
                    Array.setByte(array, i, Byte.parseByte(items[i]));
                }
                else {
                    Array.set(array, i, this.officers.get(Integer.parseInt(items[i])));
                }
            }
        }
        else {
            throw new IllegalArgumentException("unknown field " + field.getName());
        }
    }

    /** Writes the world as scenario lines, with the fields that are not zero. */
    public void write(final PrintStream out) throws IllegalAccessException {
        // Officers, cities, battles and factions are written in this order, the order the loader
        // needs to resolve the ids they name.
        for(Officer officer : this.officers.values()) {
            out.println(this.line("officer", officer));
        }

        for(General general : this.context.generals) {
            // Cities with id 0, slot 0 and any city no line filled in, are left out.
            if(general.id != 0) {
                out.println(this.line("general", general));
            }
        }

        for(Battle battle : this.battles.values()) {
            out.println(this.line("battle", battle));
        }

        for(int f = 0; f < this.ais.size(); f++) {
            out.println(this.line("faction", this.context.factions[f]) + " ai=" + this.ais.get(f).getClass().getSimpleName());
        }
    }

    private String line(final String kind, final Object source) throws IllegalAccessException {
        StringBuilder line = new StringBuilder(kind);
        for(Field field : source.getClass().getFields()) {
            Object value = field.get(source);
            String text = null;
            // Zero numbers are omitted; on reading back, an omitted field keeps the zero a new
            // object already has.
            if(value instanceof Number && ((Number) value).intValue() != 0) {
                text = value.toString();
            }
            else if(value instanceof Battle) {
                // A null Battle is not an instance, so text stays null and the field is left out.
                text = Byte.toString(((Battle) value).id);
            }
            else if(value instanceof byte[] || value instanceof Officer[]) {
                StringBuilder items = new StringBuilder();
                for(int i = 0; i < Array.getLength(value); i++) {
                    Object item = Array.get(value, i);
                    if(item instanceof Officer) {
                        // Officers are written by id; null slots and zero entries are skipped, so
                        // a byte list {3,0,5} is written as 3,5 and reads back into slots 0 and 1.
                        item = ((Officer) item).id;
                    }

                    if(item != null && ((Number) item).intValue() != 0) {
                        items.append(items.length() > 0 ? "," : "").append(item);
                    }
                }

                // An array with no item left to write is omitted, as are fields of other array
                // types such as Battle.generals.
                text = items.length() > 0 ? items.toString() : null;
            }

            if(text != null) {
                line.append(' ').append(field.getName()).append('=').append(text);
            }
        }

        return line.toString();
    }
}
