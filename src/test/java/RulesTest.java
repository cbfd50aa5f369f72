/*
 * Loads each machine's rules straight into a StripGame through setupStep, without going through
 * the menus, then checks the loaded tables against one another. Every combo's code must be a
 * card-table row, 50 or 100, and every combo symbol must appear on its reel. Every card-table row
 * must be reached by some combo, and the line, chip and cloth counts of each machine and stage
 * must match what the play expects. Phone.start runs once for the whole class, before any table is
 * loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/* The rules in /out.bin as StripGame reads them: every path of the play stays inside its tables. */
public class RulesTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    private static StripGame load(int machine, int stage) {
        // MainCanvas keeps levelSelected statically, so it is cleared before every load.
        MainCanvas.levelSelected = false;
        StripGame game = new StripGame();
        game.setupStep(machine, stage, 1);
        return game;
    }

    @Test
    public void everyComboPaysARowOfTheCardTableMoneyBackOrAFreeSpin() {
        for (int machine = 0; machine < 3; machine++) {
            StripGame game = load(machine, 0);
            // Machine 2 has nine card-table rows, and machines 0 and 1 have eight.
            assertEquals(machine == 2 ? 9 : 8, game.cardTable.length);
            assertTrue(game.cardTable.length > game.wildCard + 1);
            assertTrue(game.specialIndex < game.cardTable.length);
            for (int row = 0; row < game.rowCount; row++) {
                int code = game.comboTable[row][3];
                // A combo's fourth entry is 50, 100 or the index of a card-table row.
                assertTrue(code == 50 || code == 100 || code >= 0 && code < game.cardTable.length);
                for (int column = 0; column < 3; column++) {
                    int symbol = game.comboTable[row][column];
                    // A negative symbol needs no match on a reel; reelStrips is indexed by
                    // position, then by column.
                    boolean onReel = symbol < 0;
                    for (int i = 0; i < game.reelStrips.length; i++) {
                        onReel |= game.reelStrips[i][column] == symbol;
                    }
                    assertTrue("the assist finds each symbol of a combo on its reel", onReel);
                }
            }
        }
    }

    @Test
    public void theAssistStopsInsideTheCardTableOnARowWithCombos() {
        for (int machine = 0; machine < 3; machine++) {
            StripGame game = load(machine, 0);
            int[] last = game.cardTable[game.cardTable.length - 1];
            assertEquals(100, last[2]);
            assertEquals(1, last[1]);
            // Every card-table row must be the code of at least one combo.
            for (int line = 0; line < game.cardTable.length; line++) {
                boolean combo = false;
                for (int row = 0; row < game.rowCount; row++) {
                    combo |= game.comboTable[row][3] == line;
                }
                assertTrue("machine " + machine + " row " + line, combo);
            }
        }
    }

    @Test
    public void theMachinesAndStagesHaveWhatThePlayNeeds() {
        // Machines 0, 1 and 2 play 1, 3 and 5 lines, with up to five chips, and never fewer chips
        // than lines.
        int[] lines = {1, 3, 5};
        for (int machine = 0; machine < 3; machine++) {
            StripGame game = load(machine, 0);
            assertEquals(lines[machine], game.maxLines);
            assertTrue(game.maxChips >= game.maxLines && game.maxChips <= 5);
            // Only machine 1 has specialMode 1.
            assertEquals(machine == 1 ? 1 : 0, game.specialMode);
            assertTrue(game.transitionTable.length >= 6);
            for (int stage = 0; stage < 4; stage++) {
                game = load(machine, stage);
                assertEquals(4, game.maxCloth);
                // Each stage has four layers; clothIndex maps each layer to itself, and a layer's
                // first link points to an earlier one, so layer 0's link is negative.
                for (int layer = 0; layer < game.maxCloth; layer++) {
                    assertEquals(layer, game.clothIndex[layer]);
                    assertTrue(game.clothLinks[layer][0] < layer);
                }
            }
        }
    }
}
