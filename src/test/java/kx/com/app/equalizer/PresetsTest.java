/*
 * Exercises EqualizerActivity's preset popup and its save, replace, rename and delete dialogs,
 * then checks DBManager's stored rows directly. A bar's progress is its level plus 15, a preset
 * stores five levels from -15 to 15, and the live equalizer holds each level times 100 in
 * millibels. The label names the stored preset whose curve matches the bars, or reads User when
 * none does. The seed holds one preset per name in R.array.preset_valune, ten in all, and each
 * check reads the rows through a new DBManager.
 */
package kx.com.app.equalizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteConstraintException;
import android.media.audiofx.Equalizer;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import io.bandelapps.bassboost.pay.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The preset jobs through EqualizerActivity's own popup and dialogs, and DBManager's rules. */
@RunWith(RobolectricTestRunner.class)
public class PresetsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The service the screen binds to; liveEqualizer reads its equalizer.
     */
    private EQService service;
    private EqualizerActivity screen;

    @Before
    public void open() {
        // Each test starts a service and a fresh EqualizerActivity.
        service = AppHost.startService();
        screen = AppHost.launch(EqualizerActivity.class, new Intent(app, EqualizerActivity.class));
        // All bands start at 0, which is the seeded flat preset.
        assertEquals("Flat", label());
    }

    @Test
    public void choosePresetMovesBarsAndService() throws Exception {
        // Rock's stored levels, read before choosing, give the expected bar and millibel values.
        int[] rock = curve(stored("Rock"));
        View popup = openPopup();
        // The save option stays hidden while the bars match a stored preset.
        assertEquals(View.GONE, popup.findViewById(R.id.save_user).getVisibility());
        ListView list = (ListView) popup.findViewById(R.id.preset_list);
        list.performItemClick(null, position(list, "Rock"), 0);
        AppHost.settle();

        assertEquals("Rock", label());
        // The service's static preset name follows the screen's choice.
        assertEquals("Rock", EQService.PRESET_NAME);
        Equalizer eq = liveEqualizer();
        for (int i = 0; i < 5; i++) {
            // For example, a level of 5 would show as progress 20 and as 500 millibels.
            assertEquals(rock[i] + 15, bar(i).getProgress());
            assertEquals(rock[i] * 100, eq.getBandLevel((short) i));
        }
    }

    @Test
    public void barOffCurveOffersSaveUnderNewName() {
        // Progress 19 is level 4 on band 2, a curve no seeded preset has, so the label turns to
        // User.
        bar(2).setProgress(15 + 4);
        assertEquals("User", label());
        View popup = openPopup();
        TextView save = (TextView) popup.findViewById(R.id.save_user);
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();
        Dialog dlg = ShadowDialog.getLatestDialog();

        // An empty name: hint toast, nothing stored, the dialog stays.
        dlg.findViewById(R.id.save).performClick();
        assertEquals(app.getString(R.string.enter_preset_name_hint), ShadowToast.getTextOfLatestToast());
        assertEquals(10, db().query().size());
        assertTrue(dlg.isShowing());

        // A new name saves the bars as Mine, closes the dialog and renames the label; once saved,
        // the bars match a preset, so the save option hides again.
        type(dlg, "Mine");
        dlg.findViewById(R.id.save).performClick();
        assertFalse(dlg.isShowing());
        assertEquals("Mine", label());
        assertEquals(Arrays.toString(new int[]{0, 0, 4, 0, 0}), Arrays.toString(curve(stored("Mine"))));
        assertEquals(View.GONE, openPopup().findViewById(R.id.save_user).getVisibility());
    }

    @Test
    public void saveUnderExistingNameOverwrites() {
        // Level 7 on band 0 takes the bars off every curve; saving under the name Rock then asks
        // for confirmation.
        bar(0).setProgress(15 + 7);
        openPopup().findViewById(R.id.save_user).performClick();
        Dialog dlg = ShadowDialog.getLatestDialog();
        type(dlg, "Rock");
        dlg.findViewById(R.id.save).performClick();

        Dialog confirm = ShadowDialog.getLatestDialog();
        assertNotNull(confirm.findViewById(R.id.replace));
        // Replace closes both dialogs and overwrites Rock's levels in place, so the count stays at
        // 10.
        confirm.findViewById(R.id.replace).performClick();
        assertFalse(confirm.isShowing());
        assertFalse(dlg.isShowing());
        assertEquals("Rock", label());
        assertEquals(10, db().query().size());
        assertEquals(Arrays.toString(new int[]{7, 0, 0, 0, 0}), Arrays.toString(curve(stored("Rock"))));
    }

    @Test
    public void longPressRenamesShownPreset() {
        // choose returns the chosen preset's stored levels, used to check that a rename keeps
        // them.
        int[] jazz = choose("Jazz");
        Dialog dlg = longPress("Jazz");
        // The rename dialog opens with the current name filled in.
        assertEquals("Jazz", ((EditText) dlg.findViewById(R.id.rename_etv)).getText().toString());
        type(dlg, "Smooth");
        dlg.findViewById(R.id.save).performClick();

        assertFalse(dlg.isShowing());
        assertEquals("Smooth", label());
        assertEquals("Smooth", EQService.PRESET_NAME);
        assertEquals(Arrays.toString(jazz), Arrays.toString(curve(stored("Smooth"))));
        // A rename changes the existing row rather than adding one.
        assertEquals(10, db().query().size());
    }

    @Test
    public void renameOntoExistingNameChangesNothing() {
        int[] jazz = choose("Jazz");
        int[] rock = curve(stored("Rock"));
        Dialog dlg = longPress("Jazz");
        // Jazz cannot be renamed to Rock, which exists: a toast shows, the dialog stays open, and
        // both rows keep their levels.
        type(dlg, "Rock");
        dlg.findViewById(R.id.save).performClick();

        assertEquals(app.getString(R.string.toast_isHavePreset), ShadowToast.getTextOfLatestToast());
        assertTrue(dlg.isShowing());
        assertEquals(Arrays.toString(jazz), Arrays.toString(curve(stored("Jazz"))));
        assertEquals(Arrays.toString(rock), Arrays.toString(curve(stored("Rock"))));
        // The bars still hold Jazz, so the label must still say so.
        assertEquals("Jazz", label());
        assertEquals("Jazz", EQService.PRESET_NAME);
    }

    @Test
    public void longPressDeletes() {
        choose("Pop");
        // Deleting a preset that is not shown leaves the label on Pop.
        longPress("Rock").findViewById(R.id.delete).performClick();
        assertEquals("Pop", label());

        Dialog dlg = longPress("Pop");
        // Deleting the shown preset turns the label and the service name to User and brings back
        // the save option; two deletions leave 8 of 10 rows.
        dlg.findViewById(R.id.delete).performClick();
        assertFalse(dlg.isShowing());
        assertEquals("User", label());
        assertEquals("User", EQService.PRESET_NAME);
        assertEquals(8, db().query().size());
        View popup = openPopup();
        assertEquals(View.VISIBLE, popup.findViewById(R.id.save_user).getVisibility());
        ListView list = (ListView) popup.findViewById(R.id.preset_list);
        assertEquals(-1, position(list, "Pop"));
        assertEquals(-1, position(list, "Rock"));
    }

    @Test
    public void dbManagerRules() {
        DBManager db = db();
        List<PresetEqualizer> seeded = db.query();
        // The seed holds one row per name in R.array.preset_valune, in the same order.
        String[] names = app.getResources().getStringArray(R.array.preset_valune);
        assertEquals(names.length, seeded.size());
        Set<String> curves = new HashSet<String>();
        boolean flat = false;
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], seeded.get(i).getName());
            int[] c = curve(seeded.get(i));
            // Every seeded level stays within the bar range of -15 to 15.
            for (int v : c) assertTrue(v >= -15 && v <= 15);
            // First match wins on screen, so two equal curves would hide one name.
            assertTrue(curves.add(Arrays.toString(c)));
            flat |= Arrays.equals(c, new int[5]);
        }
        // At least one seeded curve is all zeros, the Flat preset the screen shows at start.
        assertTrue(flat);

        // A second Jazz breaks the unique constraint on names; the SQLite message starts with
        // UNIQUE.
        PresetEqualizer dup = preset("Jazz", 1);
        try {
            db.add(dup);
            fail("duplicate name added");
        } catch (SQLiteConstraintException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("UNIQUE"));
        }
        // Update by name: rename and new levels in place, order kept.
        db.update(dup, "Cool");
        // Jazz is row 7 of the seed, so the renamed row Cool is read there, with all levels at 1.
        assertEquals("Cool", db.query().get(7).getName());
        assertEquals(Arrays.toString(new int[]{1, 1, 1, 1, 1}), Arrays.toString(curve(db.query().get(7))));
        try {
            // Renaming Cool onto Rock breaks the same constraint and leaves Cool's levels at 1.
            db.update(preset("Cool", 2), "Rock");
            fail("renamed onto an existing name");
        } catch (SQLiteConstraintException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("UNIQUE"));
        }
        assertEquals(1, stored("Cool").getArg1());
        // Delete matches by name: the preset passed carries level 0, yet it removes the stored
        // Cool with level 1.
        db.delete(preset("Cool", 0));
        assertEquals(names.length - 1, db.query().size());
        // A new row is appended last, which after one deletion is index names.length - 1.
        db.add(preset("Mine", -15));
        assertEquals("Mine", db.query().get(names.length - 1).getName());
    }

    private String label() {
        return ((TextView) screen.findViewById(R.id.preset_tv)).getText().toString();
    }

    private SeekBar bar(int i) {
        int[] ids = {R.id.eq_bar1, R.id.eq_bar2, R.id.eq_bar3, R.id.eq_bar4, R.id.eq_bar5};
        return (SeekBar) screen.findViewById(ids[i]);
    }

    private View openPopup() {
        // Tapping the label opens the popup, which must be showing before its content is used.
        screen.findViewById(R.id.preset_tv).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView();
    }

    private int[] choose(String name) {
        ListView list = (ListView) openPopup().findViewById(R.id.preset_list);
        // Clicks with a null view and id 0, so only the position picks the preset.
        list.performItemClick(null, position(list, name), 0);
        assertEquals(name, label());
        return curve(stored(name));
    }

    private Dialog longPress(String name) {
        ListView list = (ListView) openPopup().findViewById(R.id.preset_list);
        int pos = position(list, name);
        // Calls the long-click listener directly with a null view, passing the row position as
        // both position and id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, pos, pos);
        return ShadowDialog.getLatestDialog();
    }

    private static int position(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((PresetEqualizer) list.getAdapter().getItem(i)).getName().equals(name)) return i;
        // -1 when no row carries the name, used to check deletions.
        return -1;
    }

    /**
     * The save and rename dialogs both take the name in rename_etv.
     */
    private static void type(Dialog dlg, String text) {
        ((EditText) dlg.findViewById(R.id.rename_etv)).setText(text);
    }

    private DBManager db() {
        return new DBManager(app);
    }

    private PresetEqualizer stored(String name) {
        for (PresetEqualizer p : db().query())
            if (p.getName().equals(name)) return p;
        // A missing name fails the test instead of returning null.
        throw new AssertionError("no preset " + name);
    }

    private static PresetEqualizer preset(String name, int level) {
        // All five levels get the same value, enough for the rule checks.
        PresetEqualizer p = new PresetEqualizer();
        p.setName(name);
        p.setArg1(level);
        p.setArg2(level);
        p.setArg3(level);
        p.setArg4(level);
        p.setArg5(level);
        return p;
    }

    private static int[] curve(PresetEqualizer p) {
        // The five stored levels in band order.
        return new int[]{p.getArg1(), p.getArg2(), p.getArg3(), p.getArg4(), p.getArg5()};
    }

    /** The service's live equalizer (Robolectric's effect list stays empty on SDK 35). */
    private Equalizer liveEqualizer() {
        Equalizer eq = AppHost.effect(service, Equalizer.class);
        assertNotNull(eq);
        return eq;
    }
}
