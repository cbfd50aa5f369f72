/*
 * Plays rounds on the three machines through Phone, after setting coins, unlock flags, the cheat
 * flag and the Random seed directly so that every spin has a fixed outcome. Each test then checks
 * the coins, chips, lines, grid and challenge fields against the amounts the game's rules should
 * give, and traces expected values from the 50 coins a new game starts with. The challenge tests
 * spin until a question or a result screen appears, then compute the settlement from the
 * challenge's kind, its result and its pool, limit, betValue and remaining fields.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/* The play on the machines, from the machine screen of a new game; the seeds pick the spins' results. */
public class PlayTest {

    /**
     * Runs before every test, so each one begins at the main menu of a newly started MIDlet.
     */
    @Before
    public void start() throws Exception {
        Phone.start();
    }

    @Test
    public void betOneAndBetMaxTakeCoinsAndRaiseChipsAndLines() throws Exception {
        // newGame(2, ...) can only choose machine 2 with stageUnlocked[2] set.
        MainCanvas.stageUnlocked[2] = true;
        StripGame game = Phone.newGame(2, 0, 1);
        Phone.press(Phone.RIGHT);                       // from bet max to spin: refused with nothing bet
        Phone.press(Phone.FIRE);
        assertEquals(100, game.screenId);
        assertEquals(50, game.coins);

        Phone.press(Phone.LEFT);                        // bet one: one chip
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        // Bet one takes one coin: 50 - 1 = 49.
        assertEquals(49, game.coins);
        assertEquals(1, game.chipCount);
        Phone.press(Phone.RIGHT);                       // bet max: five chips, five paylines, each paid once
        Phone.press(Phone.FIRE);
        // Six frames let bet max settle; it tops the bet up from one chip to five for four more
        // coins, so 49 - 4 = 45.
        Phone.frames(6);
        assertEquals(45, game.coins);
        assertEquals(5, game.chipCount);
        assertEquals(5, game.activeLines);
        Phone.press(Phone.FIRE);                        // the cursor went on to spin
        Phone.finishRound();

        game.coins = 1;                                 // bet max can't be covered, bet one can, once
        // With one coin, bet max can't pay for five chips and leaves chipCount at 0.
        Phone.press(Phone.FIRE);
        Phone.frames(6);
        assertEquals(0, game.chipCount);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        // The first fire spends the last coin; the second finds none left, so one chip and one
        // line stay.
        Phone.press(Phone.FIRE);
        assertEquals(0, game.coins);
        assertEquals(1, game.chipCount);
        assertEquals(1, game.activeLines);
    }

    @Test
    public void aComboOnAnActivePaylinePaysByTheCardTable() throws Exception {
        MainCanvas.stageUnlocked[2] = true;
        MainCanvas.cheatActive = true;                  // the digit 7 spins to 0 0 0 on the top line, 5 5 5 in the middle
        StripGame game = Phone.newGame(2, 0, 1);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        // LEFT moves the cursor from bet max to bet one, and two fires bet two chips, which
        // activate two lines.
        Phone.press(Phone.FIRE);                        // two chips: the middle and the top line
        Phone.digit(7);
        Phone.finishRound();
        // factor 1 (row 1) and 4 (row 6), squared, times 2 chips squared, times the multiplier 3
        assertEquals(48 + 1 * 4 * 3 + 16 * 4 * 3, game.coins);

        // The purse goes in with 252 coins; one chip costs 1 and activates only the middle line,
        // which pays 16 × 1² × 3 = 48, so 252 - 1 + 48 = 299.
        Phone.press(Phone.LEFT);                        // one chip: the top line is not played
        Phone.press(Phone.FIRE);
        Phone.digit(7);
        Phone.finishRound();
        assertEquals(252 - 1 + 16 * 3, game.coins);
    }

    @Test
    public void aFreeSpinSpinsAgain() throws Exception {
        // With seed 4 the first spin lands on a free spin.
        StripGame game = Phone.newGame(0, 0, 4);
        Phone.digit(1);
        Phone.until(115);
        assertTrue(game.freeSpin);
        Phone.until(105);
        Phone.finishRound();
        // 50 - 1 = 49: the free spin took no second coin, and neither spin paid.
        assertEquals(49, game.coins);
    }

    @Test
    public void aHoldKeepsItsColumnForTheNextSpinAtTheDoubledBet() throws Exception {
        MainCanvas.stageUnlocked[1] = true;
        // Machine 1, the one with specialMode 1, is unlocked the same way as machine 2 in the
        // tests above.
        StripGame game = Phone.newGame(1, 0, 2);
        Phone.spin();
        assertEquals(49, game.coins);
        // Column 0 of the finished spin is recorded, to be compared after the held spin.
        int[] held = {game.grid[0][0], game.grid[1][0], game.grid[2][0]};
        Phone.press(Phone.LEFT);                        // from bet max to bet one, up to the hold of column 0
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        // The hold clears columnSpins[0], so column 0 stays put on the next spin.
        assertFalse(game.columnSpins[0]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);                        // one chip at the doubled bet
        // After a hold one chip costs 2: 49 - 2 = 47.
        assertEquals(47, game.coins);
        assertEquals(2, game.betAmount);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.until(106);
        // One frame after screen 106, the held column still shows the three recorded symbols.
        Phone.frames(1);
        assertArrayEquals(held, new int[] {game.grid[0][0], game.grid[1][0], game.grid[2][0]});
        Phone.finishRound();
        // The round's end releases the hold, so column 0 spins again.
        assertTrue(game.columnSpins[0]);
    }

    @Test
    public void theNextLayerIsRevealedAtItsCost() throws Exception {
        StripGame game = Phone.newGame(0, 0, 1);
        Phone.press(Phone.RIGHT_SOFT);                  // to the picture
        Phone.until(100);
        Phone.frames(2);
        // The soft key moved phase from 0, where newGame left it, to 1.
        assertEquals(1, game.phase);
        Phone.press(Phone.FIRE);                        // the first press closes the hint
        Phone.press(Phone.FIRE);
        assertEquals(109, game.screenId);               // 50 coins: not the price (20) and 100 more
        Phone.press(Phone.FIRE);
        // Fire dismisses the refusal and returns to screen 100.
        assertEquals(100, game.screenId);

        // 130 covers the price of 20 and still leaves 100 more, so the reveal is offered: 130 - 20
        // = 110.
        game.coins = 130;
        Phone.frames(2);
        Phone.press(Phone.FIRE);
        assertEquals(108, game.screenId);
        Phone.press(Phone.RIGHT);                       // Yes
        Phone.press(Phone.FIRE);
        Phone.frames(1);
        assertEquals(110, game.coins);
        assertEquals(2, game.movesLeft);
        // The reveal spends a move and records one layer in levelProgress[0][0].
        assertEquals(1, MainCanvas.levelProgress[0][0]);
    }

    @Test
    public void anAcceptedChallengeRunsOnTheNextSpinsAndItsResultPaysOrCosts() throws Exception {
        StripGame game = Phone.newGame(0, 0, 3);
        // Five thousand coins keep every bet and a challenge's stake affordable over the up to 100
        // spins below.
        game.coins = 5000;
        for (int i = 0; i < 100 && game.screenId != 110; i++) {
            Phone.spin();
        }
        assertEquals(110, game.screenId);
        // The kind is saved now because roundKind is 0 again after the settlement.
        int kind = game.roundKind;
        Phone.press(Phone.FIRE);                        // Yes
        assertEquals(111, game.screenId);
        int before = game.coins;
        for (int i = 0; i < 10 && game.screenId == 111; i++) {
            Phone.press(Phone.FIRE);                    // the rules' pages, then accept
        }
        assertEquals(1, game.resultState);
        // Kinds 5 and up take the limit when the challenge is accepted; lower kinds take nothing
        // at that point.
        assertEquals(kind >= 5 ? before - game.limit : before, game.coins);
        // Spinning continues until the result screen 112 appears, at most 30 times.
        for (int i = 0; i < 30 && game.screenId != 112; i++) {
            Phone.spin();
        }
        assertEquals(112, game.screenId);
        int coins = game.coins;
        int won = game.resultState == 2 ? 1 : 0;
        int expected = coins;
        // Kinds 0 to 3 pay the pool on a win, and kind 8 pays it either way; kinds 0 to 4 take the
        // pool on a loss. A won kind 4 or 5 adds betValue, and a won kind 6 or 7 adds betValue ×
        // remaining, for example 10 × 3 = 30.
        if (kind <= 3 && won == 1 || kind == 8) {
            expected += game.bonusPool;
        } else if (kind <= 4 && won == 0) {
            expected -= game.bonusPool;
        }
        if ((kind == 4 || kind == 5) && won == 1) {
            expected += game.betValue;
        } else if ((kind == 6 || kind == 7) && won == 1) {
            expected += game.betValue * game.remaining;
        }
        Phone.press(Phone.FIRE);
        assertEquals(expected, game.coins);
        assertEquals(0, game.roundKind);
    }

    @Test
    public void theStakePoolChallengeTakesTheStakeAndPaysItsPool() throws Exception {
        StripGame game = Phone.newGame(0, 0, 1);
        game.coins = 5000;
        game.sinceRollCount = 15;
        // As in the flow test, sinceRollCount 15 with this seed makes the spin draw a challenge,
        // here kind 8.
        StripGame.random = new Random(22);              // this spin draws kind 8
        Phone.spin();
        assertEquals(110, game.screenId);
        assertEquals(8, game.roundKind);
        Phone.press(Phone.FIRE);                        // Yes
        int before = game.coins;
        for (int i = 0; i < 10 && game.screenId == 111; i++) {
            Phone.press(Phone.FIRE);
        }
        // Accepting takes the limit as the stake.
        assertEquals(before - game.limit, game.coins);
        for (int i = 0; i < 30 && game.screenId != 112; i++) {
            Phone.spin();
        }
        assertEquals(112, game.screenId);
        // resultState is 2 when the pool exceeds half the limit and 3 otherwise: with a limit of
        // 100, a pool of 60 gives 2 and a pool of 50 gives 3.
        assertEquals(game.bonusPool > game.limit / 2 ? 2 : 3, game.resultState);
        int coins = game.coins;
        int pool = game.bonusPool;
        Phone.press(Phone.FIRE);
        // The pool is paid whatever the result.
        assertEquals(coins + pool, game.coins);
    }
}
