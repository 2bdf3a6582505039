import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Writes every data file the game reads into src/main/resources (run from the repository root:
 * {@code java tools/MakeResources.java}). The formats are those of the readers in src/main/java:
 *
 * <pre>
 *   0  texts              one entry per text group (id = group << 10 | index)
 *   1  empty pack         SlotScheduler opens it and reads nothing
 *   2  screen layouts     21 entries, layers 0..20 (BuildingNames.loadScene)
 *   3  terrain            one entry: cols, rows, one byte a cell (Hud.load, MapView.applyLayout)
 *   4  sounds            19 silent WAV files (sound ids 0..18)
 *   6  map objects        one entry: camera and buildings (MapView.loadBuildings)
 *   8  int tables         0 building definitions, 1 quests, 2 tutorial (BuildingDataTable)
 *   9  sprites            entry 0 the index (SpriteFactory.loadIndex), entries 1..36 the sprites
 * </pre>
 *
 * Every pack is: int N, N + 1 int offsets counted from the end of the offset table, the data.
 * All numbers are big-endian. The art is placeholder only: each sprite frame is one coloured
 * rectangle, filled or outlined, with a size and an offset from the draw anchor.
 */
public class MakeResources {

    /**
     * This path is relative to the working directory, which is why the tool must run from the
     * repository root.
     */
    static final Path OUT = Paths.get("src", "main", "resources");

    public static void main(String[] args) throws IOException {
        Files.createDirectories(OUT);
        // The building table comes first: it also names the build-list entries (texts 8192 + n).
        byte[] buildings = buildingTable();
        // With no entries, pack 1 is 8 bytes: N = 0 and the single offset 0.
        write("1", pack());
        write("2", pack(layouts()));
        write("3", pack(terrain()));
        write("4", pack(sounds()));
        write("6", pack(mapObjects()));
        // The table order fixes the indexes: entry 0 is buildings, 1 is quests, 2 is the tutorial.
        write("8", pack(buildings, questTable(), tutorialTable()));
        write("9", pack(sprites()));
        write("0", pack(texts()));   // last: the other sections add texts on the way
    }

    static void write(String name, byte[] data) throws IOException {
        // Files.write replaces any earlier file of the same name.
        Files.write(OUT.resolve(name), data);
        System.out.println("wrote " + OUT.resolve(name) + " (" + data.length + " bytes)");
    }

    // =============================================================================================
    //  Byte helpers
    // =============================================================================================

    /** A growing big-endian byte buffer. */
    static final class Bytes {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);

        /**
         * Wraps IOException, which a ByteArrayOutputStream does not raise in practice, so callers
         * can chain calls. writeByte keeps only the low 8 bits.
         */
        Bytes u8(int v) { try { out.writeByte(v); } catch (IOException e) { throw new IllegalStateException(e); } return this; }
        Bytes s16(int v) {
            // writeShort would silently drop the high bits, so any value outside -32768..32767
            // stops the generator.
            if (v < Short.MIN_VALUE || v > Short.MAX_VALUE) throw new IllegalArgumentException("short " + v);
            try { out.writeShort(v); } catch (IOException e) { throw new IllegalStateException(e); }
            return this;
        }
        Bytes s32(int v) { try { out.writeInt(v); } catch (IOException e) { throw new IllegalStateException(e); } return this; }
        /**
         * writeUTF puts a 2-byte length before modified UTF-8. A string over 65535 encoded bytes
         * throws, and that ends here as an IllegalStateException.
         */
        Bytes utf(String s) { try { out.writeUTF(s); } catch (IOException e) { throw new IllegalStateException(e); } return this; }
        Bytes raw(byte[] b) { try { out.write(b); } catch (IOException e) { throw new IllegalStateException(e); } return this; }
        byte[] get() { return bytes.toByteArray(); }
    }

    /** The pack every resource file uses: int N, N + 1 offsets, then the entries. */
    static byte[] pack(byte[]... entries) {
        // For entries of 3 and 5 bytes this writes N = 2, offsets 0, 3, 8, then the 8 data bytes:
        // 24 bytes in all. Entry i spans offsets i to i + 1.
        Bytes b = new Bytes().s32(entries.length);
        int offset = 0;
        b.s32(0);
        for (byte[] e : entries) {
            offset += e.length;
            b.s32(offset);
        }
        for (byte[] e : entries) {
            b.raw(e);
        }
        return b.get();
    }

    static byte[] pack(List<byte[]> entries) {
        return pack(entries.toArray(new byte[0][]));
    }

    static void check(boolean ok, String what) {
        if (!ok) throw new IllegalStateException("generator check failed: " + what);
    }

    // =============================================================================================
    //  Texts (/0): text id = group << 10 | index
    // =============================================================================================

    static final TreeMap<Integer, String> TEXTS = new TreeMap<>();

    static int text(int id, String s) {
        // Defining the same id again with the same text is allowed, because labels repeat. A
        // different text for the same id fails.
        check(!TEXTS.containsKey(id) || TEXTS.get(id).equals(s), "text " + id + " defined twice");
        TEXTS.put(id, s);
        return id;
    }

    /** Labels used only by the layouts: group 11, index 100 upwards. */
    static int nextLabel = 11 * 1024 + 100;

    /**
     * A label equal to one already at 11364 or above reuses that id. Otherwise it takes the next
     * free id, so layouts share texts.
     */
    static int label(String s) {
        for (var e : TEXTS.entrySet()) {
            if (e.getKey() >= 11 * 1024 + 100 && e.getValue().equals(s)) return e.getKey();
        }
        return text(nextLabel++, s);
    }

    // Ids fixed by the code.
    static final int T_UNIT_SECONDS = 7174, T_UNIT_MINUTES = 7175, T_UNIT_HOURS = 7176, T_UNIT_DAYS = 7177;
    static final int T_LEVEL_LOCK = 7188;
    /**
     * 8228 is the id just after the 36 build-list names, 8192..8227.
     */
    static final int T_LIST_CAPTION = 8192 + 36;       // layer 3 descriptor 12 (drawn with its own id)
    static final int T_LEVEL_UP = 10252, T_NOT_AVAILABLE = 10253, T_BACK = 10255;
    static final int T_UNLOCK_MORE = 10257, T_FULL_ONLY = 10260;
    static final int T_NEW_ITEM = 10275, T_PRESS_KEY = 10278, T_SELECT = 10290;
    static final int T_PRESS_KEY_MARKER = 12321;        // layer 9: stands for 10278, not a text itself
    /**
     * 7198..7202 hold the five tab titles. 7203 upwards is free.
     */
    static final int T_TAB_TITLES = 7 * 1024 + 30;     // 7198..7202, below 8192 as layer 3 needs

    static void fixedTexts() {
        // Group 7: time words and the captions of the build list's detail rows. The caption boxes
        // are narrow (23 to 36 px), so the captions are single short words.
        text(T_UNIT_SECONDS, "sec");
        text(T_UNIT_MINUTES, "min");
        text(T_UNIT_HOURS, "hours");
        text(T_UNIT_DAYS, "days");
        text(7178, "Time:");
        text(7179, "Gift");            // tab 1 caption of field 19 (23 px box is 33 wide)
        text(7180, "Pop");             // tab 0 caption of the people range (23 px box)
        text(7181, "Goods");           // field 15, goods needed
        text(7182, "Coin");            // field 12, income (27 px box)
        text(7183, "Coin");            // field 12 on tabs 2 and 3
        text(7184, "Bonus");           // tab 3 "+field 17"
        text(7185, "more appeal");     // tab 4: "5% more appeal"
        text(7186, "Gift");            // layout 5 captions
        text(7187, "Reward time");
        text(T_LEVEL_LOCK, "Level {0}");
        String[] tabs = {"Houses", "Farms", "Shops", "Public", "Decor"};
        for (int t = 0; t < tabs.length; t++) {
            text(T_TAB_TITLES + t, tabs[t]);
        }
        text(T_LIST_CAPTION, "OK: buy");

        // Group 10: interface texts and dialog messages.
        text(T_LEVEL_UP, "Level {0}!");
        text(T_NOT_AVAILABLE, "Not available");
        text(T_BACK, "Back");
        text(T_UNLOCK_MORE, "Register the game to unlock more.");
        text(T_FULL_ONLY, "Full version only.");
        text(10261, "Your town has been reset.");
        text(10262, "The game is already registered.");
        text(10263, "Start a new game? Your town will be lost.");
        text(10264, "Go back to the main menu?");
        text(10265, "Confirm the purchase?");
        text(10266, "Sell {0} for {1} coins?");
        text(10267, "This building cannot be sold.");
        text(T_NEW_ITEM, "New item unlocked:");
        text(10276, "All quests done. Well done, mayor!");
        text(T_PRESS_KEY, "Press any key");
        text(10283, "Quit the game?");
        text(10284, "Are you sure?");
        text(10285, "Sound: ");
        text(10286, "Music: ");
        text(10287, "On");
        text(10288, "Off");
        text(10289, "No active quest right now.");
        text(T_SELECT, "Select");
        text(10296, "You cannot reset during the tutorial.");
        text(10297, "Registration is not available now.");

        // Group 11: dialog buttons and notices.
        text(11265, "Welcome back, mayor! Your town kept working.");
        text(11268, "Yes");
        text(11269, "No");
        text(11270, "OK");
        text(11305, "Building info");

        // Group 9: the tutorial's dialog steps (Quest steps 0, 1, 3, 5, 9, 11, 14, 19, 22, 23,
        // 25, 32, 33, 35, 37, 38). Each one tells what the following action step asks.
        String[] tutorial = {
            "Welcome, mayor! This green land will become your city.",
            "I will show you how to build and run your town.",
            "Quests tell you what the town needs. Open the quest log at the bottom left.",
            "Let's build a house. Press the big button at the bottom right.",
            "Move the house to a free spot, then confirm to build it.",
            "Well done! Your quest is complete: take the reward, then the next quest.",
            "Farms need land. Open the menu again and buy an empty lot.",
            "Now tap your new lot to plant wheat on it.",
            "Houses and farms make coins and goods while you play.",
            "When a crop is ripe, tap it to harvest it.",
            "Quest complete! Take the reward, then accept the next quest.",
            "Shops like this bakery turn goods into coins.",
            "Shops need goods to work: tap your bakery to give it some.",
            "When coins show over a house, tap it to collect them.",
            "Finish quests to level up and unlock new buildings.",
            "That's all! The city is yours. Good luck, mayor!",
        };
        for (int i = 0; i < tutorial.length; i++) {
            text(9216 + i, tutorial[i]);
        }

        // Group 4 from 4101: loading tips. 4096..4100 are the quest cleared texts (see quests),
        // which the loading screen shows as tips too.
        String[] tips = {
            "Roads and decor make your town more appealing.",
            "Higher levels unlock bigger houses and shops.",
            "Empty lots can be planted with crops.",
            "Sell buildings you no longer need to get coins back.",
            "Check the quest log often for new goals.",
            "Plan your streets: buildings can be moved at any time.",
        };
        for (int i = 0; i < tips.length; i++) {
            // Quest cleared texts take 4096..4100 (five quests), so the tips start at 4101. A
            // sixth quest would move every tip up one.
            text(4096 + QUESTS.length + i, tips[i]);
        }
        // 4096 + 5 + 6 - 1 = 4106, the highest tip id the loading screen picks from.
        check(4096 + QUESTS.length + tips.length - 1 >= 4106, "tips reach 4106");
    }

    static byte[][] texts() {
        fixedTexts();
        // Only groups 0..11 are written. An id whose id >> 10 is 12 or more would be dropped
        // without an error.
        byte[][] groups = new byte[12][];
        for (int g = 0; g < 12; g++) {
            int count = 0;
            for (int id : TEXTS.keySet()) {
                // The count is the highest index used plus one. Indexes never defined come out as
                // empty strings, so every id in the group stays at its position.
                if (id >> 10 == g) count = Math.max(count, (id & 1023) + 1);
            }
            Bytes b = new Bytes().s16(count);
            for (int i = 0; i < count; i++) {
                b.utf(TEXTS.getOrDefault(g << 10 | i, ""));
            }
            groups[g] = b.get();
        }
        return groups;
    }

    // =============================================================================================
    //  Building definitions (/8 table 0), 24 columns a row
    // =============================================================================================

    static final int DEF_COLUMNS = 24;
    static final List<int[]> DEFS = new ArrayList<>();
    /** Build-list entries in tab order; entry n is named by text 8192 + n. */
    static int listed = 0;

    /**
     * One building definition. Listed rows ([0]=[1]=[3]=1) appear in the build list in the
     * order they are added within their category; tabs show categories 0, 4, 1, 2, 3.
     */
    static int[] def(int id, String name, int price, int level, int income, int duration,
                     int goods, int size) {
        // The build-list order comes from the call order: text 8192 + n is named here, and the
        // icon loop in sprites() numbers frames n by walking DEFS tab by tab. The calls below must
        // stay grouped in tab order (categories 0, 4, 1, 2, 3), or names and icons come apart.
        int[] row = new int[DEF_COLUMNS];
        // The id's hundreds digit is the category, so an id of 100..199 is a shop.
        int category = id / 100;
        row[0] = 1;                     // counts as a complete entry of its category
        row[1] = 1;
        row[2] = category == 2 || category == 5 || id == 301 ? 1 : 0;   // animated driver sprite
        row[3] = 1;                     // shown in the build list
        row[4] = id;
        row[5] = 0;                     // sprite index in list category + 2
        row[6] = 0;                     // first frame
        row[7] = 0;                     // 0: can be sold, price follows the list scroll
        row[8] = category == 2 ? 2 : 0; // tab-3 detail layout
        row[9] = price;                 // over 100 in whole hundreds, as the list shows it
        row[12] = income;               // coins per harvest
        row[13] = duration;             // production: seconds * 10; crops grow in duration / 50 s
        row[15] = goods;                // goods needed to supply
        row[16] = size;                 // footprint 1..4
        row[18] = level;                // level needed to unlock
        DEFS.add(row);
        // Rows without a name take no build-list entry and no text id.
        if (name != null) {
            text(8192 + listed++, name);
        }
        return row;
    }

    static byte[] buildingTable() {
        // Tab 0, category 0: houses. Range [10]~[11] is the number of residents.
        int[][] houses = {
            //  price lvl income time goods size  people
            {   50,   0,   5,  300,  1,  1,   2,  4},
            {  100,   0,   8,  450,  2,  1,   3,  6},
            {  200,   1,  12,  600,  2,  2,   4,  8},
            {  300,   1,  18,  900,  3,  2,   6, 10},
            {  500,   2,  25, 1200,  4,  2,   8, 12},
            {  800,   3,  35, 1500,  5,  3,  10, 16},
            { 1200,   4,  45, 1800,  6,  3,  14, 20},
            { 2000,   6,  60, 2400,  8,  3,  18, 26},
            { 3500,   8,  80, 3000, 10,  4,  24, 32},
        };
        String[] houseNames = {"Starter House", "Cottage", "Bungalow", "Town House", "Villa",
            "Row Houses", "Apartments", "Manor", "Tower Block"};
        for (int v = 0; v < houses.length; v++) {
            int[] h = houses[v];
            // Columns 0..5 of a house row go to def. Columns 6 and 7 become the range [10]..[11].
            int[] row = def(v, houseNames[v], h[0], h[1], h[2], h[3], h[4], h[5]);
            row[10] = h[6];
            row[11] = h[7];
        }

        // Tab 1, category 4: the empty lot and the crops planted on it. Growth takes
        // duration / 50 seconds; [21] = 1 turns the field back into a lot after the harvest and
        // grants [19].
        int[] lot = def(400, "Empty Lot", 30, 0, 0, 50, 0, 2);
        lot[21] = 0;
        // Growth is duration / 50 seconds: 3000 gives 60 s for wheat, 6000 gives 120 s for corn,
        // 9000 gives 180 s for the orchard.
        int[] wheat = def(401, "Wheat Field", 20, 0, 10, 3000, 0, 2);
        wheat[19] = 4;
        wheat[21] = 1;
        int[] corn = def(402, "Corn Field", 40, 1, 18, 6000, 0, 2);
        corn[19] = 6;
        corn[21] = 1;
        int[] orchard = def(403, "Orchard", 80, 2, 30, 9000, 0, 2);
        orchard[19] = 10;
        orchard[21] = 0;

        // Tab 2, category 1: shops. They take goods and pay coins.
        int[][] shops = {
            //  price lvl income time goods size
            {  100,   0,  12,  600,  2,  2},
            {  200,   0,  18,  900,  3,  2},
            {  300,   1,  25, 1200,  4,  2},
            {  400,   1,  35, 1500,  5,  2},
            {  600,   2,  45, 1800,  6,  3},
            {  900,   3,  60, 2400,  8,  3},
            { 1400,   3,  80, 3000, 10,  3},
            { 2000,   5, 100, 3600, 12,  3},
            { 3000,   6, 130, 4800, 16,  4},
            { 5000,   8, 160, 6000, 20,  4},
        };
        String[] shopNames = {"Bakery", "Grocer", "Cafe", "Bookshop", "Tailor", "Restaurant",
            "Market", "Cinema", "Mall", "Hotel"};
        for (int v = 0; v < shops.length; v++) {
            int[] s = shops[v];
            int[] row = def(100 + v, shopNames[v], s[0], s[1], s[2], s[3], s[4], s[5]);
            // Every shop gets the same range of 1..3 in [10]..[11].
            row[10] = 1;
            row[11] = 3;
        }

        // Tab 3, category 2: public buildings. Supplying one grants [19] and starts a cooldown;
        // [17] is the "+n" bonus shown in the list.
        int[][] publics = {
            // price lvl income time goods size bonus reward
            {  300,   1,  10, 1200,  3,  1,   5,  20},
            {  600,   2,  15, 1800,  4,  2,  10,  30},
            {  900,   3,  20, 2400,  5,  2,  15,  45},
            { 1500,   5,  30, 3000,  6,  3,  20,  60},
        };
        String[] publicNames = {"Park", "School", "Clinic", "Fire Station"};
        for (int v = 0; v < publics.length; v++) {
            int[] p = publics[v];
            int[] row = def(200 + v, publicNames[v], p[0], p[1], p[2], p[3], p[4], p[5]);
            row[17] = p[6];
            row[19] = p[7];
        }

        // Tab 4, category 3: roads and decorations. [20] is the appeal bonus in percent.
        int[][] decor = {
            // price lvl size percent
            {   10,   0,  1,  0},
            {  100,   1,  2,  5},
            {   20,   0,  1,  1},
            {   30,   0,  1,  2},
            {   25,   1,  1,  1},
            {   60,   1,  1,  3},
            {  200,   3,  2,  8},
            {  300,   4,  2, 10},
            {   40,   2,  1,  2},
        };
        String[] decorNames = {"Road", "Plaza", "Tree", "Flower Bed", "Fence", "Lamp Post",
            "Statue", "Pond", "Bench"};
        for (int v = 0; v < decor.length; v++) {
            int[] d = decor[v];
            // Decor earns nothing and needs no goods. Its duration is fixed at 10.
            int[] row = def(300 + v, decorNames[v], d[0], d[1], 0, 10, 0, d[2]);
            row[20] = d[3];
        }
        // 9 houses + 4 lot and crops + 10 shops + 4 public + 9 decor = 36, the number of texts
        // 8192.. and of icon frames.
        check(listed == 36, "36 build-list entries");

        // Category 5: landmarks placed by the map only. [1] = 0 keeps them out of the build
        // list (a listed category-5 row would open a sixth tab); [7] = 1: never sold.
        for (int v = 0; v < 2; v++) {
            int[] row = def(500 + v, null, 0, 0, 0, 10, 0, 4);
            row[0] = 0;
            row[1] = 0;
            row[3] = 0;
            row[7] = 1;
        }

        // Header: row count and column count. Then 24 ints per row: 38 rows × 96 bytes + 8 = 3656
        // bytes.
        Bytes b = new Bytes().s32(DEFS.size()).s32(DEF_COLUMNS);
        for (int[] row : DEFS) {
            for (int v : row) b.s32(v);
        }
        return b.get();
    }

    // =============================================================================================
    //  Quests (/8 table 1) and their texts
    // =============================================================================================

    /** Task types the game counts. */
    static final int BUILD = 1, HARVEST = 6, GATHER_FOOD = 10, GATHER_COINS = 12, SUPPLY_HOUSE = 13, MOVE = 15, SELL = 16;

    /** One subtask: task type, count, target id (a building kind; 0 for coins). */
    record Task(int type, int count, int target, String line) {}

    record Quest(String title, String offer, String extra, String cleared, int coins, int people,
                 Task... tasks) {}

    /**
     * Quest q owns text index q in groups 0, 2, 3, 4 and 6. Its table rows come in order, one row
     * per subtask.
     */
    static final Quest[] QUESTS = {
        new Quest("A New Home",
            "Your town needs people. Build a house for a family.",
            "Welcome, mayor!",
            "Every new house brings new people to your town.",
            50, 5,
            new Task(BUILD, 1, 0, "Build a house")),
        new Quest("Food and Goods",
            "The town needs food. Buy an empty lot and harvest wheat.",
            "Farms feed the town",
            "Plant and harvest crops to keep your town growing.",
            100, 10,
            new Task(BUILD, 1, 400, "Buy an empty lot"),
            new Task(GATHER_FOOD, 4, 0, "Harvest 4 goods")),
        new Quest("Open for Business",
            "People want bread. Build a bakery and save coins.",
            "Shops earn the most",
            "Shops earn coins. Open more of them as your town grows.",
            150, 10,
            new Task(BUILD, 1, 100, "Build a bakery"),
            new Task(GATHER_COINS, 200, 0, "Earn 200 coins")),
        new Quest("Town Planning",
            "Move a house, then collect from a bakery twice.",
            "Plan your streets",
            "You can move buildings at any time to plan your streets.",
            200, 15,
            new Task(MOVE, 1, 0, "Move a house"),
            new Task(HARVEST, 2, 100, "Collect bakery")),
        new Quest("Growing Town",
            "Sell a road, build two houses and supply them.",
            "The town is booming",
            "A busy town needs houses, shops and farms in balance.",
            300, 20,
            new Task(SELL, 1, 300, "Sell a road"),
            new Task(BUILD, 2, 0, "Build 2 houses"),
            new Task(SUPPLY_HOUSE, 3, 0, "Supply houses")),
    };

    static byte[] questTable() {
        List<int[]> rows = new ArrayList<>();
        for (int q = 0; q < QUESTS.length; q++) {
            Quest quest = QUESTS[q];
            // The offer and details panels have three subtask rows each, so more than three
            // subtasks would not show.
            check(quest.tasks.length >= 1 && quest.tasks.length <= 3, "1..3 subtasks");
            StringBuilder lines = new StringBuilder();
            for (int k = 0; k < quest.tasks.length; k++) {
                Task t = quest.tasks[k];
                // Only a quest's first row carries its id, links and reward. Later rows hold just
                // the task columns, so the five quests make 1 + 2 + 2 + 2 + 3 = 10 rows.
                int[] row = new int[18];
                if (k == 0) {
                    row[0] = q + 2;                     // quest id (non-zero starts a quest)
                    row[1] = quest.tasks.length;        // subtask count
                    row[2] = q == 0 ? 0 : 13;           // 13: offered when the previous one ends
                    // q - 1 + 2 is the id written in row[0] of the quest before. Quest 2 (id 4)
                    // names id 3.
                    row[3] = q == 0 ? 0 : q - 1 + 2;    // previous slot + 2
                    row[12] = quest.coins;              // reward: coins
                    row[13] = quest.people;             // reward: population
                    row[14] = 0;                        // shown only, never granted: unused
                    // 500 is the town hall's kind, the building in map slot 0.
                    row[17] = q == 0 ? -1 : 500;        // the town hall marks a waiting quest
                }
                row[7] = t.type;
                row[8] = t.count;
                row[10] = t.target;
                rows.add(row);
                // Subtask lines are joined with "#", giving e.g. "Build a bakery#Earn 200 coins".
                lines.append(k == 0 ? "" : "#").append(t.line);
            }
            text(0 + q, quest.title);
            text(2048 + q, quest.offer);
            text(3072 + q, lines.toString());
            text(4096 + q, quest.cleared);
            text(6144 + q, quest.extra);
        }
        Bytes b = new Bytes().s32(rows.size()).s32(18);
        for (int[] row : rows) {
            for (int v : row) b.s32(v);
        }
        return b.get();
    }

    /** Quest.loadSteps only uses the column count: 39 rows, replaced by the steps in Quest. */
    static byte[] tutorialTable() {
        // 39 rows match steps 0..38. All 663 values are zero: 8 + 2652 bytes.
        int rows = 39, columns = 17;
        Bytes b = new Bytes().s32(rows).s32(columns);
        for (int i = 0; i < rows * columns; i++) b.s32(0);
        return b.get();
    }

    // =============================================================================================
    //  Terrain (/3): 0 free grass; 1 forest and 5 rocks block; 4 is a lighter, free meadow
    // =============================================================================================

    static final int MAP_COLS = 40, MAP_ROWS = 40;   // 480 x 240 world pixels, tiles 12 x 6

    static byte[] terrain() {
        byte[] cells = new byte[MAP_COLS * MAP_ROWS];
        // fill does not check bounds. col + w past 40 runs into the next row, and row + h past 40
        // throws.
        fill(cells, 2, 3, 8, 8, 1);       // a forest in the north-west, far from the town
        fill(cells, 4, 11, 4, 3, 1);
        fill(cells, 33, 28, 4, 6, 5);     // rocks in the south-east
        fill(cells, 30, 31, 3, 2, 5);
        fill(cells, 6, 26, 6, 5, 4);      // meadows (free)
        fill(cells, 24, 4, 5, 3, 4);
        // A 4-byte header of two shorts, then 1600 cells. 40 columns of 12 px give 480, and 40
        // rows of 6 px give 240.
        Bytes b = new Bytes().s16(MAP_COLS).s16(MAP_ROWS);
        return b.raw(cells).get();
    }

    static void fill(byte[] cells, int col, int row, int w, int h, int value) {
        for (int r = row; r < row + h; r++) {
            for (int c = col; c < col + w; c++) {
                cells[r * MAP_COLS + c] = (byte) value;
            }
        }
    }

    // =============================================================================================
    //  Map objects (/6): a camera record, then the buildings in pool-slot order
    // =============================================================================================

    static final int CAMERA_X = 186, CAMERA_Y = 96;   // the view the tutorial also scrolls to

    static byte[] mapObjects() {
        Bytes b = new Bytes();
        // Type 1 is the camera record. Its x and y are the starting view.
        record(b, 1, CAMERA_X, CAMERA_Y);
        building(b, 500, 226, 130);   // slot 0: town hall (landmark)
        building(b, 501, 272, 128);   // slot 1: harbour office (landmark)
        building(b, 300, 226, 152);   // slot 2: road
        building(b, 0, 190, 140);     // slot 3: starter house (Quest sets it harvest-ready)
        building(b, 401, 250, 165);   // slot 4: wheat field (Quest makes it ripe)
        building(b, 100, 190, 180);   // slot 5: bakery
        building(b, 1, 292, 170);     // slot 6: cottage
        building(b, 400, 330, 160);   // slot 7: empty lot
        // x 238, 250, 262, 274: four road pieces one 12 px tile apart, continuing the road at 226
        // in slot 2.
        for (int x = 238; x <= 274; x += 12) {
            building(b, 300, x, 152); // slots 8..11: more road
        }
        building(b, 302, 204, 112);   // slot 12: tree
        building(b, 302, 316, 118);   // slot 13: tree
        return b.get();
    }

    /** A record: u8 type, 2 unused bytes, s16 x, s16 y, u8 n, n extra shorts. */
    static void record(Bytes b, int type, int x, int y, int... extra) {
        // 8 bytes plus 2 per extra short.
        b.u8(type).u8(0).u8(0).s16(x).s16(y).u8(extra.length);
        for (int e : extra) b.s16(e);
    }

    /** A building of kind id at world (x, y): type = category + 2, extra = animBase, frame, variant. */
    static void building(Bytes b, int kind, int x, int y) {
        boolean known = false;
        // Scans DEFS, so it only passes after buildingTable has run.
        for (int[] row : DEFS) known |= row[4] == kind;
        check(known, "map building " + kind + " has a definition");
        // Type is category + 2: a house gives 2, a road 5, the town hall 7. The variant is the
        // kind's last two digits.
        record(b, kind / 100 + 2, x, y, 0, 0, kind % 100);
    }

    // =============================================================================================
    //  Sounds (/4): 19 silent WAV files, PCM 8 kHz 8-bit mono, 0.1 s
    // =============================================================================================

    static byte[][] sounds() {
        // 800 samples at 8000 Hz last 0.1 s.
        int samples = 800;
        Bytes wav = new Bytes();
        // The RIFF size counts everything after its own field: the 36 header bytes and the data.
        // Each file is 844 bytes.
        wav.raw("RIFF".getBytes()).raw(le32(36 + samples)).raw("WAVE".getBytes());
        // fmt chunk: 16 bytes, format 1 (PCM), 1 channel, 8000 Hz, byte rate 8000 × 1 × 1, block
        // align 1, 8 bits per sample.
        wav.raw("fmt ".getBytes()).raw(le32(16)).raw(le16(1)).raw(le16(1))
           .raw(le32(8000)).raw(le32(8000)).raw(le16(1)).raw(le16(8));
        wav.raw("data".getBytes()).raw(le32(samples));
        for (int i = 0; i < samples; i++) wav.u8(0x80);   // silence is the mid value in 8-bit PCM
        byte[][] all = new byte[19][];
        // toByteArray returns a new array on each call, so the 19 entries do not share one array.
        for (int i = 0; i < all.length; i++) all[i] = wav.get();
        return all;
    }

    /**
     * Little-endian, as WAV fields are, unlike the big-endian Bytes writer.
     */
    static byte[] le32(int v) { return new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)}; }
    static byte[] le16(int v) { return new byte[] {(byte) v, (byte) (v >> 8)}; }

    // =============================================================================================
    //  Sprites (/9): the index and 36 placeholder sprites
    // =============================================================================================

    /** One sprite resource: palettes, rectangle frames, animations (FORMATS.md). */
    static final class Sheet {
        final List<Integer> palettes = new ArrayList<>();
        final List<int[]> frames = new ArrayList<>();    // w, h, offX, offY, style, rgb
        final List<int[]> anims = new ArrayList<>();     // frame, ms, dx, dy repeated

        Sheet palette(int... rgb) { for (int c : rgb) palettes.add(c); return this; }

        /** Sets frame i (earlier missing frames become empty 0 x 0 rectangles). */
        Sheet frame(int i, int w, int h, int offX, int offY, boolean filled, int rgb) {
            while (frames.size() <= i) frames.add(new int[] {0, 0, 0, 0, 1, -1});
            frames.set(i, new int[] {w, h, offX, offY, filled ? 1 : 0, rgb});
            return this;
        }
        Sheet fill(int i, int w, int h, int offX, int offY, int rgb) { return frame(i, w, h, offX, offY, true, rgb); }
        Sheet box(int i, int w, int h, int offX, int offY, int rgb) { return frame(i, w, h, offX, offY, false, rgb); }
        Sheet size(int n) { while (frames.size() < n) frames.add(new int[] {0, 0, 0, 0, 1, -1}); return this; }
        Sheet anim(int... aframes) { anims.add(aframes); return this; }

        byte[] bytes() {
            // A sheet never leaves with an empty palette: an empty one gets a single white entry.
            if (palettes.isEmpty()) palettes.add(0xFFFFFF);
            Bytes b = new Bytes().s16(palettes.size());
            for (int c : palettes) b.s32(c);
            b.s16(frames.size());
            // 14 bytes a frame: five shorts, so sizes and offsets must fit in a short, then the
            // rgb as an int.
            for (int[] f : frames) b.s16(f[0]).s16(f[1]).s16(f[2]).s16(f[3]).s16(f[4]).s32(f[5]);
            b.s16(anims.size());
            for (int[] a : anims) {
                // Each aframe is four shorts: frame, ms, dx, dy. anim arguments must come in
                // fours, or extra shorts are written that the count does not cover.
                b.s16(a.length / 4);
                for (int v : a) b.s16(v);
            }
            return b.get();
        }
    }

    // Sprite types 0..10 of the layouts (list 27): resource t is type t.
    static final int BACKDROP = 0, BUTTON = 1, HUD = 2, BAR = 3, LIST = 4, MARKS = 5, ICONS = 6,
        PANEL_ITEMS = 7, POPUP = 8, ARROWS = 9, TUTORIAL = 10;

    // Frames of the types (named where the code fixes them).
    static final int BTN = 0, BTN_LIT = 1, BTN_LIT_SHIFTED = 9;
    static final int HUD_NEEDS_GOODS = 0, HUD_READY = 1, HUD_LEVEL = 2, HUD_PEOPLE = 9, HUD_COIN = 12,
        HUD_GOODS = 13, HUD_XP = 14, HUD_QUEST = 15;
    static final int BAR_PANEL = 0, BAR_MAIN_OPEN = 1, BAR_MAIN = 2, BAR_EXTRA_LIT = 3, BAR_ICON = 4,
        BAR_CONFIRM = 5, BAR_EXTRA = 6, BAR_ALT_ICON = 7, BAR_EXTRA_ICON = 9, BAR_QUEST_LOG = 10,
        BAR_QUEST_LOG_PAGE = 11, BAR_COIN = 12, BAR_MAIN_LIT = 15, BAR_CLOCK = 16, BAR_GOODS = 17;
    static final int CARD = 0, CARD_LIT = 1, CARD_MARK = 2, TAB_ICON = 3, NAME_BOX = 8, TAB_ICON_LIT = 9;
    static final int CHECK = 1, DOTS_BACK = 11, DOT = 12, DOT_CURRENT = 13;
    static final int ITEM_BUILD = 0, ITEM_FINISH = 2, ITEM_PAUSE = 3, ITEM_LIT = 4, GLYPH_HBAR = 7,
        GLYPH_VBAR = 8, GLYPH_STOP = 9, GLYPH_PAUSE = 10;
    static final int SCROLL_ICON = 0, POPUP_PANEL = 2, ITEM_BOX = 3;
    static final int BACK_ON = 1, FWD_ON = 2, BACK_OFF = 3, FWD_OFF = 4, BACK_LIT = 42, FWD_LIT = 43;
    static final int HAND = 0, ADVISOR_HEAD = 4, ADVISOR_BODY = 5, NEXT_BUTTON = 6, NEXT_GLYPH = 7;

    // Palette of the backdrop frame 0 (a layout picks it with [9]).
    static final int BG_GREEN = 0, BG_SKY = 1, BG_NIGHT = 2, BG_PAPER = 3;

    /** Building icons: bottom-centre anchored; colours by tab, sizes by footprint. */
    static final int[] TAB_COLOURS = {0xC0503A, 0x8DBB35, 0x3A7CC8, 0x9150B0, 0x8C9496};

    static List<byte[]> sprites() {
        // All 36 slots must be set below. A null slot fails in s.bytes() when the entries are
        // built.
        Sheet[] sheets = new Sheet[36];

        // 0: backdrops. Frame 0 is a full-screen rectangle in the palette colour [9].
        sheets[BACKDROP] = new Sheet().palette(0x2D5A1B, 0x7EC8F0, 0x1A2A5A, 0xFDF3C1)
            .fill(0, 128, 128, 0, 0, -1)
            .box(1, 100, 8, 0, 0, 0xFFFFFF)                 // loading bar frame
            .anim(0, 0, 0, 0);

        // 1: menu buttons. Frame 9 is the highlight drawn 4 px right on screens 13, 14, 15, 23
        // and 25, so it is shifted 4 px left to land where the button is.
        sheets[BUTTON] = new Sheet()
            .fill(BTN, 100, 13, 0, 0, 0x2E6B1A)
            .fill(BTN_LIT, 100, 13, 0, 0, 0xC8561A)
            .fill(BTN_LIT_SHIFTED, 100, 13, -4, 0, 0xC8561A)
            .anim(0, 0, 0, 0);

        // 2: the HUD sprite (BuildingNames.getHudSprite): building markers above buildings
        // (centred, bottom-anchored), pickup and HUD icons (bottom-centre, 8 x 8).
        sheets[HUD] = new Sheet()
            .fill(HUD_NEEDS_GOODS, 9, 9, -4, -9, 0x3FA9F5)
            .fill(HUD_READY, 9, 9, -4, -9, 0xFFD700)
            .fill(HUD_LEVEL, 8, 8, -4, -8, 0xF5C000)
            .fill(HUD_PEOPLE, 8, 8, -4, -8, 0xF09A7A)
            .fill(HUD_COIN, 8, 8, -4, -8, 0xFFC800)
            .fill(HUD_GOODS, 8, 8, -4, -8, 0xB07030)
            .fill(HUD_XP, 8, 8, -4, -8, 0x40D0E0)
            .fill(HUD_QUEST, 5, 11, -2, -11, 0xE02020)
            .anim(HUD_NEEDS_GOODS, 0, 0, 0);              // one aframe: pickups move on at once

        // 3: the menu bar, its main button overlays and the dialog icons (left, v-centred).
        sheets[BAR] = new Sheet()
            .fill(BAR_PANEL, 72, 19, 0, 0, 0x6B4422)         // its width is the slide distance
            .fill(BAR_MAIN_OPEN, 15, 15, 0, 0, 0x6B4422)
            .fill(BAR_MAIN, 15, 15, 0, 0, 0xA8732F)
            .fill(BAR_EXTRA_LIT, 18, 17, 0, 0, 0xF06060)
            .fill(BAR_ICON, 7, 7, 4, 4, 0xFFFFFF)
            .fill(BAR_CONFIRM, 9, 9, 3, 3, 0x40E040)
            .fill(BAR_EXTRA, 18, 17, 0, 0, 0xA03030)
            .fill(BAR_ALT_ICON, 7, 7, 4, 4, 0xFFE040)
            .fill(BAR_EXTRA_ICON, 4, 4, 11, 0, 0xFF3030)
            .fill(BAR_QUEST_LOG, 15, 17, 0, 0, 0x3060B0)
            .box(BAR_QUEST_LOG_PAGE, 9, 11, 0, 0, 0xFFFFFF)
            .fill(BAR_COIN, 10, 10, 0, -5, 0xFFC800)
            .fill(BAR_MAIN_LIT, 15, 15, 0, 0, 0xF0C040)
            .fill(BAR_CLOCK, 10, 10, 0, -5, 0x80C0FF)
            .fill(BAR_GOODS, 10, 10, 0, -5, 0xC08040)
            .anim(BAR_PANEL, 0, 0, 0);

        // 4: the build list: cards, the selected entry's panel, tab icons.
        Sheet list = new Sheet()
            .fill(CARD, 62, 58, 0, 0, 0xFDF3C1)
            .fill(CARD_LIT, 62, 58, 0, 0, 0xFFE27A)
            .fill(CARD_MARK, 128, 88, 0, 0, 0x9A7A40)
            .box(NAME_BOX, 100, 13, 0, 0, 0x8FBF5A)
            .anim(CARD, 0, 0, 0);
        for (int t = 0; t < 5; t++) {
            // Tab icons take frames 3..7 and lit tab icons 9..13, on both sides of NAME_BOX at 8.
            // A sixth tab would overwrite NAME_BOX.
            list.fill(TAB_ICON + t, 16, 20, 0, 0, TAB_COLOURS[t]);
            list.fill(TAB_ICON_LIT + t, 18, 22, -1, -1, lighter(TAB_COLOURS[t]));
        }
        sheets[LIST] = list;

        // 5: marks: the quest check mark and the page dots of the build list.
        sheets[MARKS] = new Sheet()
            .fill(CHECK, 10, 10, 0, 0, 0x30C030)
            .fill(DOTS_BACK, 48, 9, 0, 0, 0x1E3F12)
            .fill(DOT, 5, 5, 0, 0, 0x909890)
            .fill(DOT_CURRENT, 5, 5, 0, 0, 0xFFFFFF)
            .anim(CHECK, 0, 0, 0);

        // 6: one icon per build-list entry (frame = entry index across tabs).
        Sheet icons = new Sheet().anim(0, 0, 0, 0);
        int n = 0;
        int[] tabCategory = {0, 4, 1, 2, 3};
        for (int tab = 0; tab < 5; tab++) {
            int inTab = 0;
            for (int[] row : DEFS) {
                if (row[4] / 100 != tabCategory[tab] || row[1] != 1) continue;
                // Footprint 1 gives 16..20 wide and 12..14 high; footprint 4 gives 28..32 by
                // 18..20. The Starter House (size 1, first in its tab) is 16 × 12.
                int w = 12 + 4 * row[16] + inTab % 3 * 2;   // 16..32 wide
                int h = 10 + 2 * row[16] + inTab % 2 * 2;   // 12..20 high (quest rows are 22)
                // Offsets -w/2 and -h put the anchor at the bottom centre.
                icons.fill(n++, w, h, -w / 2, -h, shade(TAB_COLOURS[tab], inTab));
                inTab++;
            }
        }
        // Must equal the 36 named entries, so icon n and text 8192 + n describe the same building.
        check(n == 36, "36 icons");
        sheets[ICONS] = icons;

        // 7: the items of the menu bar's slide-out panel, and white glyph parts drawn on them.
        sheets[PANEL_ITEMS] = new Sheet()
            .fill(ITEM_BUILD, 16, 16, 0, 0, 0x3C9A3C)
            .fill(ITEM_FINISH, 16, 16, 0, 0, 0x3C6ED0)
            .fill(ITEM_PAUSE, 16, 16, 0, 0, 0x707880)
            .fill(ITEM_LIT, 16, 16, 0, 0, 0x70D070)
            .fill(ITEM_LIT + 1, 16, 16, 0, 0, 0x80A8FF)
            .fill(ITEM_LIT + 2, 16, 16, 0, 0, 0xB8C0C8)
            .fill(GLYPH_HBAR, 10, 2, 0, 0, 0xFFFFFF)
            .fill(GLYPH_VBAR, 2, 10, 0, 0, 0xFFFFFF)
            .fill(GLYPH_STOP, 6, 6, 0, 0, 0xFFFFFF)
            .fill(GLYPH_PAUSE, 2, 8, 0, 0, 0xFFFFFF)
            .anim(ITEM_BUILD, 0, 0, 0);

        // 8: popups: quest scroll icon, level-up panel, the unlocked item's box (raised 8 px:
        // the popup centres the icon 8 px above the box's middle).
        sheets[POPUP] = new Sheet()
            .fill(SCROLL_ICON, 10, 12, 0, 0, 0xE8D8A8)
            .fill(POPUP_PANEL, 112, 94, 0, 0, 0x1A2A5A)
            .fill(ITEM_BOX, 32, 32, 0, -8, 0xFDF3C1)
            .anim(SCROLL_ICON, 0, 0, 0);

        // 9: the build list's arrows: 1/2 active, 3/4 inactive, 42/43 active and focused.
        sheets[ARROWS] = new Sheet()
            .fill(BACK_ON, 12, 12, 0, 0, 0xF0D040)
            .fill(FWD_ON, 12, 12, 0, 0, 0xF0D040)
            .fill(BACK_OFF, 12, 12, 0, 0, 0x506050)
            .fill(FWD_OFF, 12, 12, 0, 0, 0x506050)
            .fill(BACK_LIT, 12, 12, 0, 0, 0xFF8020)
            .fill(FWD_LIT, 12, 12, 0, 0, 0xFF8020)
            .anim(BACK_ON, 0, 0, 0);

        // 10: tutorial: the pointing hand (anims 0..3 = step directions 1..4: pointing right,
        // down, left, up; the anchor is the fingertip), the advisor and the Next button.
        sheets[TUTORIAL] = new Sheet()
            .fill(HAND, 12, 6, -12, -3, 0xFFE000)          // pointing right
            .fill(HAND + 1, 6, 12, -3, -12, 0xFFE000)      // pointing down
            .fill(HAND + 2, 12, 6, 0, -3, 0xFFE000)        // pointing left
            .fill(HAND + 3, 6, 12, -3, 0, 0xFFE000)        // pointing up
            .fill(ADVISOR_HEAD, 12, 12, 0, 0, 0xF0C090)
            .fill(ADVISOR_BODY, 16, 16, 0, 0, 0x3060B0)
            .fill(NEXT_BUTTON, 36, 12, 0, 0, 0xC8561A)
            .fill(NEXT_GLYPH, 4, 6, 0, 0, 0xFFFFFF)
            .anim(HAND, 200, 0, 0, HAND, 200, 2, 0)
            .anim(HAND + 1, 200, 0, 0, HAND + 1, 200, 0, 2)
            .anim(HAND + 2, 200, 0, 0, HAND + 2, 200, -2, 0)
            .anim(HAND + 3, 200, 0, 0, HAND + 3, 200, 0, -2);

        // 11..16: one generic building per category 0..5 (lists 2..7). Frame 0 is the building,
        // frame 1 its alternative look (a ripe crop); anim 0 = [0, 1] for hit tests, anim 1 = [1].
        sheets[11] = building(30, 24, 3, -18, 0xB5523B, 0xD9745C);   // houses
        sheets[12] = building(42, 28, 3, -20, 0x2E75B6, 0x5DA0E0);   // shops
        sheets[13] = building(22, 26, 1, -20, 0x8E44AD, 0xB070D0);   // public buildings
        sheets[14] = building(12, 6, 0, -3, 0x8A8A8A, 0xA8A8A8);     // roads and decor
        sheets[15] = building(32, 12, 2, -5, 0x7A5A2A, 0xE8C040);    // lots and crops
        // Category c is drawn from resource c + 11, whose list id below is c + 2, the same number
        // as the map's record type.
        sheets[16] = building(40, 36, -2, -30, 0xC9A227, 0xE0C050);  // landmarks
        // 23..26: the four extra entries SpriteFactory appends to list 5 (category 3).
        for (int i = 23; i <= 26; i++) sheets[i] = building(12, 8, 0, -4, 0x6E8E6E, 0x8EAE8E);
        // Spares: valid placeholders so every index entry loads.
        for (int i : new int[] {17, 18, 19, 20, 21, 22, 27, 28, 29, 30, 31, 32}) {
            sheets[i] = building(12, 12, -6, -12, 0xFF00FF, 0xFF80FF);
        }

        // 33: the map's hint overlay, drawn at a selected building (frame 0 for houses).
        sheets[33] = new Sheet().box(0, 36, 18, 0, -9, 0xFFFF60).box(1, 48, 24, 0, -12, 0xFFFF60)
            .anim(0, 0, 0, 0);

        // 34, 35: fonts (no frames): the device's small font in palette colours. A layout picks a
        // palette with [8]; a focused menu button makes the next label use palette [8] + 4.
        int[] fontColours = {0xFFFFFF, 0xFFE040, 0x3A2410, 0xA02010, 0xFFF080, 0xFFA040, 0x6A4420, 0xE03020};
        sheets[34] = new Sheet().palette(fontColours);
        sheets[35] = new Sheet().palette(fontColours);

        // The index (entry 0): for resource i, pack "9" entry i + 1 and its list.
        Bytes index = new Bytes().s32(sheets.length);
        for (int i = 0; i < sheets.length; i++) {
            // Resources 0..10 share list 27, resources 11..16 map to lists 2..7, and the rest have
            // none (-1).
            int listId = i <= 10 ? 27 : i <= 16 ? i - 9 : -1;
            // 15 bytes per resource, so the index is 4 + 36 × 15 = 544 bytes. "9" is the pack that
            // holds entry i + 1.
            index.s32(0).s32(i + 1).u8(0).u8(1).raw("9".getBytes()).s32(listId);
        }
        List<byte[]> entries = new ArrayList<>();
        entries.add(index.get());
        for (Sheet s : sheets) entries.add(s.bytes());
        return entries;
    }

    /**
     * Creep.isHit tests anim 0's aframes with the tap moved 17 px down, while the map is drawn
     * 21 px down (below the HUD); its first aframe is moved 17 px down so that a tap hits what
     * is drawn.
     */
    static Sheet building(int w, int h, int offX, int offY, int rgb, int altRgb) {
        // Anim 0 alternates frame 0 (dy 17) and frame 1 every 500 ms. Anim 1 holds frame 1 only.
        return new Sheet().fill(0, w, h, offX, offY, rgb).fill(1, w, h, offX, offY, altRgb)
            .anim(0, 500, 0, 17, 1, 500, 0, 0)
            .anim(1, 0, 0, 0);
    }

    static int lighter(int rgb) {
        int r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
        // Halfway to white: 0xC0503A gives 192 + 31, 80 + 87, 58 + 98 = 0xDFA79C.
        return (r + (255 - r) / 2) << 16 | (g + (255 - g) / 2) << 8 | (b + (255 - b) / 2);
    }

    /** Alternates darker and lighter shades of a colour so neighbouring icons differ. */
    static int shade(int rgb, int i) {
        // i = 0, 1, 2, 3 give 70, 107, 84 and 121 percent. Factors above 100 need the clamp at
        // 255.
        int f = 70 + (i * 37) % 60;   // 70..129 percent
        int r = Math.min(255, (rgb >> 16 & 255) * f / 100);
        int g = Math.min(255, (rgb >> 8 & 255) * f / 100);
        int b = Math.min(255, (rgb & 255) * f / 100);
        return r << 16 | g << 8 | b;
    }

    // =============================================================================================
    //  Layouts (/2): 21 layers of records
    //
    //  record: u8 kind, s16 x, s16 y, s8 flags, u8 n, n shorts (descriptor [5] .. [5 + n - 1])
    //    21 line      dx, dy, r, g, b                       (+ 2 spare: the menu bar writes [11])
    //    22 outline   w, h, r, g, b, -, tag
    //    23 filled    w, h, r, g, b, -, tag                 (tag 999/888: dialog focus boxes)
    //    24 label     w, h, font, palette, h-align, v-align, text id, -, code
    //    25 value     w, h, font, palette, h-align, v-align, selector, -, column
    //    26 quest     w, h, text type, font, palette, h-align, v-align, index
    //    27 sprite    type, slot, frame, anim, palette, focusable, lit, lit-style, lit-value,
    //                 lit-look, transform, action, special
    // =============================================================================================

    static final int LEFT = 0, CENTRE = 1, RIGHT = 2, TOP = 0, MIDDLE = 1;
    // Font palettes (see the fonts above).
    static final int WHITE = 0, YELLOW = 1, DARK = 2, RED = 3;
    /** Label code for labels without a special meaning on their layer. */
    static final int PLAIN = 9;

    /** The records of one layer; each add returns the descriptor index. */
    static final class Layer {
        final List<byte[]> records = new ArrayList<>();

        int add(int kind, int x, int y, int... data) {
            // 7 header bytes; the flags byte is always 0. Descriptor value [5] is the first data
            // short.
            Bytes b = new Bytes().u8(kind).s16(x).s16(y).u8(0).u8(data.length);
            for (int v : data) b.s16(v);
            records.add(b.get());
            return records.size() - 1;
        }

        int size() { return records.size(); }

        int line(int x, int y, int dx, int dy, int rgb) {
            // The two trailing zeros give line, outline and rect seven values, [5]..[11], which
            // the menu bar writes into.
            return add(21, x, y, dx, dy, rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, 0, 0);
        }
        int outline(int x, int y, int w, int h, int rgb) {
            return add(22, x, y, w, h, rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, 0, 0);
        }
        int rect(int x, int y, int w, int h, int rgb) {
            return add(23, x, y, w, h, rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, 0, 0);
        }
        int label(int x, int y, int w, int h, int textId, int palette, int hAlign, int code) {
            // Vertical alignment is always MIDDLE here. A label that must start at the top is
            // written with add directly.
            return add(24, x, y, w, h, 0, palette, hAlign, MIDDLE, textId, 0, code);
        }
        int value(int x, int y, int w, int h, int selector, int palette, int hAlign, int column) {
            return add(25, x, y, w, h, 0, palette, hAlign, MIDDLE, selector, 0, column);
        }
        int quest(int x, int y, int w, int h, int type, int index, int palette, int hAlign, int vAlign) {
            return add(26, x, y, w, h, type, 0, palette, hAlign, vAlign, index);
        }
        /** A still sprite sharing its type's anchor driver (slot 0). */
        int sprite(int type, int frame, int x, int y) {
            // 13 values: [7] frame, [8] anim (-1 for none), [9] palette, [10] focusable, [16]
            // action (-1 for none).
            return add(27, x, y, type, 0, frame, -1, -1, 0, 0, 0, 0, 0, 0, -1, 0);
        }
        /** A still sprite with its own numbered driver. */
        int ownSprite(int type, int frame, int x, int y) {
            return add(27, x, y, type, 0, frame, 0, -1, 0, 0, 0, 0, 0, 0, -1, 0);
        }
        /** An animated sprite: its own driver playing animation anim, drawn at (x - 12, y + 8). */
        int animated(int type, int anim, int x, int y) {
            return add(27, x, y, type, 0, -1, anim, -1, 0, 0, 0, 0, 0, 0, -1, 0);
        }
        /** A backdrop sprite in palette colour [9]. */
        int backdrop(int palette, int x, int y) {
            return add(27, x, y, BACKDROP, 0, 0, -1, palette, 0, 0, 0, 0, 0, 0, -1, 0);
        }
        /**
         * A focusable button: when lit it draws frame litFrame (style 2); look 0 draws it in
         * place, look 2 is the menu look (frame 9 on some screens, a box when the panel is open).
         */
        int button(int type, int frame, int x, int y, int litFrame, int look, int action) {
            // [10] = 1 makes it focusable, [12] = 2 is the lit style, [13] the lit frame, [14] the
            // look, [16] the action.
            return add(27, x, y, type, 0, frame, -1, -1, 1, 0, 2, litFrame, look, 0, action, 0);
        }
        /** A focusable sprite whose look does not change when it is focused. */
        int keyTaker(int type, int frame, int x, int y) {
            return add(27, x, y, type, 0, frame, -1, -1, 1, 0, 0, 0, 0, 0, -1, 0);
        }
        /** A record no painter draws; it only moves later records to the indexes a reader needs. */
        int spacer() { return add(0, 0, 0); }

        byte[] bytes() {
            Bytes b = new Bytes();
            for (byte[] r : records) b.raw(r);
            return b.get();
        }
    }

    static List<byte[]> layouts() {
        // All 21 layers are written, so layer 19 becomes an empty entry and the later indexes stay
        // put.
        Layer[] layers = new Layer[21];
        for (int i = 0; i < layers.length; i++) layers[i] = new Layer();
        titleScreen(layers[0]);
        titleTrigger(layers[1]);
        hud(layers[2]);
        buildList(layers[3]);
        questOffer(layers[4]);
        questDetails(layers[5]);
        questCleared(layers[6]);
        tutorialHint(layers[7]);
        tutorialOverlay(layers[8]);
        levelUp(layers[9]);
        loading(layers[10]);
        pauseMenu(layers[11]);
        registerMenu(layers[12]);
        fullVersionMenu(layers[13]);
        dialog(layers[14]);
        settings(layers[15]);
        dialogDecoration(layers[16]);
        reducedSettings(layers[17]);
        menuBar(layers[18]);
        // layer 19: empty
        mainMenu(layers[20]);
        List<byte[]> entries = new ArrayList<>();
        for (Layer l : layers) entries.add(l.bytes());
        return entries;
    }

    // Menu buttons: 100 x 13 at x 14, one under the other.
    static final int MENU_X = 14, MENU_W = 100, MENU_H = 13;

    /** A menu button with its centred label; look 2 is the menus' highlight. */
    static void menuButton(Layer l, int y, int action, int textId, int code) {
        l.button(BUTTON, BTN, MENU_X, y, BTN_LIT, 2, action);
        // The label lies exactly over the button, 100 × 13 at the same x and y.
        l.label(MENU_X, y, MENU_W, MENU_H, textId, WHITE, CENTRE, code);
    }

    static void title(Layer l, int y, String s) {
        l.label(0, y, 128, 12, label(s), YELLOW, CENTRE, PLAIN);
    }

    // ---- layer 0: the title screen (painted), layer 1: its key trigger (not painted) ----------

    static void titleScreen(Layer l) {
        l.backdrop(BG_SKY, 0, 0);
        l.rect(98, 6, 14, 14, 0xFFE066);                 // sun
        int[][] skyline = {{4, 58, 18, 44, 0xB5523B}, {24, 48, 14, 54, 0x2E75B6}, {40, 66, 22, 36, 0x8A6A4A},
            {64, 42, 16, 60, 0x8A8A8A}, {82, 56, 20, 46, 0x8E44AD}, {104, 68, 20, 34, 0xD08030}};
        for (int[] s : skyline) {
            l.rect(s[0], s[1], s[2], s[3], s[4]);
            // Window rows start 5 px below the top and stop 8 px above the bottom. The first
            // building (y 58, h 44) gets rows at 63, 72, 81 and 90.
            for (int wy = s[1] + 5; wy < s[1] + s[3] - 8; wy += 9) {
                l.rect(s[0] + 4, wy, 3, 4, 0xFFF0A0);    // lit windows
                // Only buildings over 15 px wide get a second column of windows.
                if (s[2] > 15) l.rect(s[0] + s[2] - 7, wy, 3, 4, 0xFFF0A0);
            }
        }
        l.rect(0, 100, 128, 28, 0x3C8A2A);              // grass
        l.rect(0, 22, 128, 22, 0x1A2A5A);               // title band
        l.label(0, 22, 128, 12, label("CITY"), YELLOW, CENTRE, PLAIN);
        l.label(0, 32, 128, 12, label("Build your own town"), WHITE, CENTRE, PLAIN);
        l.label(0, 108, 128, 12, T_PRESS_KEY, WHITE, CENTRE, PLAIN);
    }

    static void titleTrigger(Layer l) {
        l.sprite(BACKDROP, 0, 0, 0);   // frame 0 on layer 1 takes any key and opens screen 5
    }

    // ---- layer 2: the HUD, top strip 0..20 ------------------------------------------------------

    static void hud(Layer l) {
        l.rect(0, 0, 128, 21, 0x1B3A10);
        l.line(0, 20, 127, 0, 0x8FBF5A);
        // Row 1: level, experience / goal. Row 2: coins, goods, population.
        l.sprite(HUD, HUD_LEVEL, 6, 9);
        l.value(12, -1, 18, 12, 0, YELLOW, LEFT, 0);      // 0: level
        l.sprite(HUD, HUD_XP, 36, 9);
        l.value(42, -1, 86, 12, 1, WHITE, LEFT, 0);       // 1: experience / goal
        l.sprite(HUD, HUD_COIN, 6, 19);
        l.value(12, 9, 38, 12, 2, YELLOW, LEFT, 0);       // 2: coins (statPrimary)
        l.sprite(HUD, HUD_GOODS, 54, 19);
        l.value(60, 9, 30, 12, 4, WHITE, LEFT, 0);        // 4: goods (statSecondary)
        l.sprite(HUD, HUD_PEOPLE, 96, 19);
        l.value(102, 9, 26, 12, 5, WHITE, LEFT, 0);       // 5: population (statTertiary)
    }

    // ---- layer 3: the build list (screen 9). Descriptor indexes matter here. -----------------

    // Two entries a page, 65 px apart (the Scroller's step).
    static final int COL0_X = 1, COL_STEP = 65, CARD_Y = 41;

    static void buildList(Layer l) {
        // 0..24: everything drawn before descriptor 25, which sets the clip to the list area
        // (0, 40, 128, 90); backgrounds come first, the tabs draw the page dots.
        l.rect(0, 0, 128, 128, 0x2D5A1B);
        l.rect(0, 0, 128, 27, 0x1E3F12);                  // tab row
        l.rect(0, 40, 128, 61, 0x3C7A24);                 // list area
        l.rect(0, 101, 128, 12, 0x1E3F12);                // name row
        l.sprite(MARKS, DOTS_BACK, 40, 113);              // behind the page dots; keeps their sheet loaded
        l.line(0, 27, 127, 0, 0x8FBF5A);
        l.line(0, 39, 127, 0, 0x8FBF5A);
        for (int t = 0; t < 5; t++) {
            l.button(LIST, TAB_ICON + t, 9 + 24 * t, 4, TAB_ICON_LIT + t, 0, t);   // 7..11: tabs
        }
        // 4 rects, the dots sprite, 2 lines and 5 tabs make descriptors 0..11.
        check(l.size() == 12, "layer 3 descriptor 12");
        // 12: a label with its own text id, drawn with the scroll shift: the purchase hint.
        l.label(86, 116, 40, 12, T_LIST_CAPTION, WHITE, RIGHT, PLAIN);
        for (int t = 0; t < 5; t++) {
            l.label(4, 28, 80, 12, T_TAB_TITLES + t, WHITE, LEFT, t);   // 13..17: tab titles
        }
        l.sprite(BAR, BAR_COIN, 84, 34);                  // keeps the dialog icons' sheet loaded
        l.value(96, 28, 30, 12, 0, YELLOW, RIGHT, 0);     // coins (statPrimary)
        while (l.size() < 25) l.spacer();

        // 25..30 column 0, 31..36 column 1 (the same six records 65 px further right).
        for (int col = 0; col < 2; col++) {
            int x = COL0_X + col * COL_STEP;
            // Six records per column: card, icon, price, spacer, name, spacer. The names land at
            // 29 and 35.
            check(l.size() == 25 + 6 * col, "column group " + col);
            l.add(27, x, CARD_Y, LIST, 0, CARD, -1, -1, 1, 0, 2, CARD_LIT, 0, 0, col, col == 1 ? 25 : 0);
            l.add(27, x + 31, CARD_Y + 43, ICONS, 0, 0, -1, -1, 0, 0, 0, 0, 0, 0, col, 0);   // icon
            l.value(x + 1, CARD_Y + 45, 60, 12, 3, DARK, CENTRE, col);                         // price
            l.spacer();                                   // the details come after both cards
            // Text id 8192 + col with code col; the name label is written with add directly.
            l.add(24, 14, 101, 100, 13, 0, WHITE, CENTRE, MIDDLE, 8192 + col, 0, col);          // name
            l.spacer();
        }
        // 37 back arrow, 38 the name frame (hint mode 1 only), 39 forward arrow.
        l.add(27, 1, 101, ARROWS, 0, BACK_OFF, -1, -1, 1, 0, 2, BACK_OFF, 0, 0, -1, 0);
        // 37 is the back arrow, so the name frame is 38.
        check(l.size() == 38, "layer 3 descriptor 38");
        l.sprite(LIST, NAME_BOX, 14, 100);
        l.add(27, 115, 101, ARROWS, 0, FWD_OFF, -1, -1, 1, 0, 2, FWD_OFF, 0, 0, -1, 0);
        // 40, 41: the selected entry's mark, a panel over both cards; 42, 43: its detail rows.
        for (int col = 0; col < 2; col++) {
            l.add(27, 0, CARD_Y - 1, LIST, 0, CARD_MARK, -1, -1, 0, 0, 0, 0, 0, 0, col, 0);
        }
        for (int col = 0; col < 2; col++) {
            l.value(0, 26, 128, 12, 4, DARK, LEFT, col);
        }
    }

    // ---- layers 4, 5, 6: the quest panels (screen 12, over the map) ---------------------------

    static final int PANEL_X = 4, PANEL_Y = 6, PANEL_W = 120, PANEL_H = 116;

    static void questPanel(Layer l) {
        l.rect(PANEL_X + 2, PANEL_Y + 2, PANEL_W, PANEL_H, 0x0E1E08);       // shadow
        l.rect(PANEL_X, PANEL_Y, PANEL_W, PANEL_H, 0xFDF3C1);
        l.rect(PANEL_X, PANEL_Y, PANEL_W, 15, 0xBD7339);
        l.outline(PANEL_X, PANEL_Y, PANEL_W, PANEL_H, 0x7A4A20);
        l.sprite(POPUP, SCROLL_ICON, PANEL_X + 3, PANEL_Y + 2);
        l.quest(PANEL_X + 14, PANEL_Y + 2, PANEL_W - 16, 12, 0, 0, WHITE, CENTRE, MIDDLE);   // title
    }

    /** The reward row: "+ coins" and "+ population" are centred 35 px left and right of x 64. */
    static void rewardRow(Layer l, int y) {
        l.label(PANEL_X + 4, y, 60, 12, label("Reward:"), RED, LEFT, PLAIN);
        l.quest(24, y + 12, 80, 12, 7, 0, DARK, CENTRE, MIDDLE);
        l.sprite(HUD, HUD_COIN, 50, y + 22);
        l.sprite(HUD, HUD_PEOPLE, 119, y + 22);
    }

    static void questOffer(Layer l) {
        questPanel(l);
        l.quest(PANEL_X + 4, 22, PANEL_W - 8, 12, 8, 0, RED, CENTRE, MIDDLE);     // extra line
        l.quest(PANEL_X + 4, 35, PANEL_W - 8, 36, 2, 0, DARK, LEFT, TOP);         // description
        for (int k = 0; k < 3; k++) {
            // Rows at y 72, 83 and 94, one per possible subtask.
            l.quest(PANEL_X + 4, 72 + 11 * k, PANEL_W - 8, 12, 4, k, RED, LEFT, MIDDLE);   // subtasks
        }
        l.label(PANEL_X + 4, 108, PANEL_W - 8, 12, label("OK: accept"), DARK, RIGHT, PLAIN);
    }

    static void questDetails(Layer l) {
        questPanel(l);
        // Subtask rows: icon (a check mark over it once done), text and progress "p/t".
        for (int k = 0; k < 3; k++) {
            // Rows at 24, 46 and 68. The third ends at 90, just above the reward row at 92.
            int y = 24 + 22 * k;
            l.add(27, 17, y + 19, ICONS, 0, 0, -1, -1, 0, 0, 0, 0, 0, 0, k, 0);   // icon, link k
            l.add(27, 12, y + 6, MARKS, 0, CHECK, -1, -1, 0, 0, 0, 0, 0, 0, k, 0);
            l.quest(32, y, 90, 12, 4, k, DARK, LEFT, MIDDLE);
            l.quest(32, y + 10, 90, 12, 5, k, RED, LEFT, MIDDLE);
        }
        rewardRow(l, 92);
    }

    static void questCleared(Layer l) {
        questPanel(l);
        l.label(PANEL_X + 4, 24, PANEL_W - 8, 12, label("Quest complete!"), RED, CENTRE, PLAIN);
        l.quest(PANEL_X + 6, 40, PANEL_W - 12, 48, 3, 0, DARK, CENTRE, MIDDLE);   // cleared text
        rewardRow(l, 92);
    }

    // ---- layers 7, 8: the tutorial (over the map) ----------------------------------------------

    static final int TIP_Y = 30;

    static void tutorialHint(Layer l) {
        // The first label stops the layer when the step has no text (action steps), so the box
        // is drawn only for dialog steps; the second label writes the text over the box.
        l.label(24, TIP_Y + 3, 100, 60, -1, WHITE, LEFT, PLAIN);
        l.rect(2, TIP_Y, 124, 76, 0x1A2A5A);
        l.outline(2, TIP_Y, 124, 76, 0xF0D040);
        l.ownSprite(TUTORIAL, ADVISOR_HEAD, 6, TIP_Y + 6);    // type-10 drivers 1 and 2
        l.ownSprite(TUTORIAL, ADVISOR_BODY, 4, TIP_Y + 18);
        // Written with add because label() always centres vertically, and this text must start at
        // the top of its box.
        l.add(24, 24, TIP_Y + 3, 100, 60, 0, WHITE, LEFT, TOP, -1, 0, PLAIN);
    }

    static void tutorialOverlay(Layer l) {
        // Shown on dialog steps (step [6] = 1, arrow [8] = 0): a Next button that takes the key.
        int y = TIP_Y + 63;
        l.add(27, 86, y, TUTORIAL, 0, NEXT_BUTTON, 0, -1, 1, 0, 0, 0, 0, 0, -1, 0);   // driver 3
        l.label(89, y, 28, 12, label("Next"), WHITE, LEFT, 0);                          // code 0 = arrow 0
        l.ownSprite(TUTORIAL, NEXT_GLYPH, 117, y + 3);                                  // driver 4
        // Driver 5: the hand that Quest moves (BuildingNames.refreshCursor); on dialog steps it
        // points down at the Next button (animated sprites are drawn at x - 12, y + 8).
        l.animated(TUTORIAL, 1, 104 + 12, y - 8);
    }

    // ---- layer 9: the level-up popup (screen 16, over the map) --------------------------------

    static void levelUp(Layer l) {
        l.keyTaker(POPUP, POPUP_PANEL, 8, 22);
        l.outline(8, 22, 112, 94, 0xF0D040);
        l.add(25, 8, 26, 112, 14, 0, YELLOW, CENTRE, MIDDLE, 0, 0, PLAIN);   // "Level n!"
        l.label(8, 42, 112, 12, T_NEW_ITEM, WHITE, CENTRE, PLAIN);
        l.label(8, 100, 112, 12, T_PRESS_KEY_MARKER, WHITE, CENTRE, PLAIN);  // 10278 at (64,108)
        l.sprite(POPUP, ITEM_BOX, 48, 66);                // shown with the unlocked item's icon
        l.sprite(ICONS, 0, 64, 74);                       // the icon sheet, never drawn itself
    }

    // ---- layer 10: loading -----------------------------------------------------------------------

    static void loading(Layer l) {
        // Every sprite also draws the progress bar; texts come after them (a clean frame stops
        // at the first text).
        l.backdrop(BG_GREEN, 0, 0);                       // index 0: plus the framed tip box
        // The frame is 100 px wide at x 11, so it spans x 11..111.
        l.sprite(BACKDROP, 1, 11, 109);                   // the bar's frame
        l.label(4, 10, 120, 12, label("CITY"), RED, CENTRE, PLAIN);
        l.label(4, 22, 120, 12, label("Tip"), DARK, CENTRE, PLAIN);
        l.value(10, 36, 108, 46, 0, DARK, CENTRE, 0);    // a random tip (4096..4106)
        l.label(0, 94, 128, 12, label("Loading..."), WHITE, CENTRE, PLAIN);
    }

    // ---- layers 11 and 20: pause menu and main menu. Buttons by [16], top to bottom in [16]
    // order (the focus moves in that order). -----------------------------------------------------

    static void pauseMenu(Layer l) {
        // Eight buttons at y 1 + 14i end at 112, leaving 114..126 for the title.
        title(l, 114, "PAUSED");                          // between the soft keys: eight buttons fill the rest
        int[] actions = {0, 1, 2, 3, 4, 6, 7, 9};
        String[] names = {"Resume", "Settings", "Quit", "Full version", "Register", "Main menu", "More games", "Support"};
        for (int i = 0; i < actions.length; i++) {
            // 14 px steps for 13 px buttons leave a 1 px gap between them.
            menuButton(l, 1 + 14 * i, actions[i], label(names[i]), PLAIN);
        }
    }

    static void mainMenu(Layer l) {
        int[] actions = {0, 1, 2, 3, 4, 5, 7, 9};
        String[] names = {"Play", "Settings", "Quit", "Full version", "Register", "New game", "More games", "Support"};
        for (int i = 0; i < actions.length; i++) {
            menuButton(l, 1 + 14 * i, actions[i], label(names[i]), PLAIN);
        }
    }

    // ---- layers 12 and 13: the registration menus (registered is false: locked texts show) ----

    static void registerMenu(Layer l) {
        title(l, 2, "REGISTER");
        l.label(4, 15, 120, 12, label("Unlock the full city."), WHITE, CENTRE, PLAIN);
        String[] offers = {"Buy now: {0}", "Pay by SMS: {0}", "Pay online: {0}"};
        for (int i = 0; i < 3; i++) {
            // Codes 0..2: the offer with {0} = price when registered, else "Not available".
            menuButton(l, 32 + 15 * i, i, label(offers[i]), i);
        }
        menuButton(l, 80, 3, label("More"), PLAIN);
        // Button 4 is drawn only when registered (never, in this game), so it has no label that
        // would show on its own.
        l.button(BUTTON, BTN, MENU_X, 95, BTN_LIT, 2, 4);
    }

    static void fullVersionMenu(Layer l) {
        title(l, 2, "FULL VERSION");
        l.label(4, 15, 120, 24, label("Thank you for registering!"), WHITE, CENTRE, 4);   // else 10257
        l.label(4, 39, 120, 12, label("All features unlocked."), YELLOW, CENTRE, 5);     // else 10260
        String[] offers = {"Unlock: {0}", "Extra pack: {0}", "Gift pack: {0}"};
        for (int i = 0; i < 3; i++) {
            menuButton(l, 54 + 14 * i, i, label(offers[i]), i);
        }
        menuButton(l, 96, 3, label("Continue"), 3);       // button and label hidden until registered
    }

    // ---- layers 14 and 16: dialogs (drawn over any screen, 16 first) -------------------------

    static void dialog(Layer l) {
        l.label(0, 0, 115, 12, -1, WHITE, CENTRE, PLAIN); // only [8], the message palette, is used
    }

    static void dialogDecoration(Layer l) {
        // The shadow is 1 px right and below the outline at (7, 30), so it shows along the right
        // and bottom edges.
        l.rect(8, 31, 120, 70, 0x0E1E08);                 // shadow right and below the dialog
        l.outline(7, 30, 120, 70, 0x0E1E08);
    }

    // ---- layers 15 and 17: settings -------------------------------------------------------------

    static void settings(Layer l) {
        title(l, 3, "SETTINGS");
        menuButton(l, 20, 0, 10285, 0);                   // code 0: "Sound: " + On/Off
        menuButton(l, 36, 1, 10286, 1);                   // code 1: "Music: " + On/Off
        menuButton(l, 52, 2, label("More options"), PLAIN);
        menuButton(l, 68, 3, label("Register"), PLAIN);
        menuButton(l, 84, 5, label("Reset game"), PLAIN);
    }

    static void reducedSettings(Layer l) {
        title(l, 3, "OPTIONS");
        menuButton(l, 30, 0, label("Reset game"), PLAIN);
        menuButton(l, 48, 1, label("Register"), PLAIN);
        l.label(4, 70, 120, 24, label("Reset starts your town again."), WHITE, CENTRE, PLAIN);
    }

    // ---- layer 18: the menu bar at the bottom (y 107..127) -------------------------------------

    static void menuBar(Layer l) {
        // Every record has at least 7 values: the bar's update writes [11] of each.
        l.rect(0, 107, 128, 21, 0x1B3A10);
        l.line(0, 107, 127, 0, 0x8FBF5A);
        l.add(27, 1, 109, BAR, 0, BAR_QUEST_LOG, -1, -1, 0, 0, 0, 0, 0, 0, -1, 0);   // quest log
        l.add(27, 4, 112, BAR, 0, BAR_QUEST_LOG_PAGE, -1, -1, 0, 0, 0, 0, 0, 0, -1, 0);
        // The main button and the extra button come before the panel: while the panel slides,
        // the clip is its own rectangle until the bar is done.
        l.button(BAR, BAR_EXTRA, 88, 109, BAR_EXTRA_LIT, 0, -1);
        l.button(BAR, BAR_MAIN, 108, 110, BAR_MAIN_LIT, 2, -1);
        l.sprite(BAR, BAR_PANEL, 17, 108);
        int[] items = {ITEM_BUILD, ITEM_FINISH, ITEM_PAUSE};
        for (int i = 0; i < 3; i++) {
            // Items at x 21, 45 and 69, 16 px wide, stay inside the panel at 17..89 (72 wide).
            int x = 21 + 24 * i;
            l.button(PANEL_ITEMS, items[i], x, 110, ITEM_LIT + i, 0, -1);
            switch (items[i]) {
                case ITEM_BUILD -> {                        // "+"
                    // The 10 × 2 bar at x + 3..x + 13 and the 2 × 10 bar at x + 7..x + 9 both
                    // centre on (x + 8, 118), the middle of the item at y 110..126.
                    l.sprite(PANEL_ITEMS, GLYPH_HBAR, x + 3, 117);
                    l.sprite(PANEL_ITEMS, GLYPH_VBAR, x + 7, 113);
                }
                // The 6 × 6 square at x + 5, y 115 also centres on (x + 8, 118).
                case ITEM_FINISH -> l.sprite(PANEL_ITEMS, GLYPH_STOP, x + 5, 115);   // "stop"
                default -> {                                // "pause"
                    // Two 2 × 8 bars at x + 5 and x + 9, spanning y 114..122, centred on the item.
                    l.sprite(PANEL_ITEMS, GLYPH_PAUSE, x + 5, 114);
                    l.sprite(PANEL_ITEMS, GLYPH_PAUSE, x + 9, 114);
                }
            }
        }
    }
}
