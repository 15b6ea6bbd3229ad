/*
 * Robolectric tests of the hidden apps flow from the customization entry. They cover the
 * first-time path through choosing, confirming and answering a security question, later entry
 * through the passcode screen, the forgot-passcode dialog, and the hidden list's open and unhide
 * actions. The entry screen depends on what is stored, so each test seeds SharedPreferencesHelper
 * itself. enter types into a field, clicks a button and idles; next pops the activity's next start
 * and yields its class name, or null when nothing started, which lets tests assert that no
 * navigation happened.
 */
package com.app.flowlauncher.hideApps

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.app.flowlauncher.Customization.CustomizationActivity
import com.app.flowlauncher.R
import com.app.flowlauncher.SharedPreferencesHelper
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HiddenAppsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * findViewById with !! fails at once on an id missing from the tree.
     */
    private fun <T : View> View.v(id: Int): T = findViewById<T>(id)!!
    private fun <T : View> Activity.v(id: Int): T = findViewById<T>(id)!!
    private val prefs get() = SharedPreferencesHelper(app)

    private fun <T : Activity> open(c: Class<T>) = Robolectric.buildActivity(c).setup().get()
    /**
     * Idles after the click so toasts and started activities are in place before the assertions
     * run.
     */
    private fun Activity.enter(id: Int, text: String, button: Int = R.id.fab_arrow) {
        v<EditText>(id).setText(text); v<View>(button).performClick(); idleMainLooper()
    }
    private fun Activity.next() = shadowOf(this).nextStartedActivity?.component?.className
    private fun hiddenAppsEntry(): String? {
        val c = open(CustomizationActivity::class.java)
        c.v<View>(R.id.hidden_apps_tv).performClick()
        return c.next()
    }
    private val pin = R.id.choose_privacy_pin_view
    /**
     * The reified type gives the expected class name without passing a Class.
     */
    private inline fun <reified T> assertNext(actual: String?) = assertEquals(T::class.java.name, actual)
    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test fun firstTimeChooseConfirmAnswerThenHiddenList() {
        assertNext<ChoosePrivacyPasscodeActivity>(hiddenAppsEntry())
        val choose = open(ChoosePrivacyPasscodeActivity::class.java)
        // Three digits are refused with a toast and nothing is stored.
        choose.enter(pin, "012")
        assertEquals("Enter a 4 digit passcode", toast()); assertNull(prefs.getPrivacyPasscode())
        choose.enter(pin, "0123")
        // Four digits move on to confirmation and finish the choosing screen.
        assertNext<ConfirmYourPasscodeActivity>(choose.next()); assertTrue(choose.isFinishing)
        val confirm = open(ConfirmYourPasscodeActivity::class.java)
        // A mismatch gives a toast and starts nothing.
        confirm.enter(pin, "1234")
        assertEquals("Passcode doesn't match. Try again", toast()); assertNull(confirm.next())
        confirm.enter(pin, "0123")
        assertNext<SecurityQuestionActivity>(confirm.next())
        val question = open(SecurityQuestionActivity::class.java)
        // A blank answer is refused, and the stored answer stays "".
        question.enter(R.id.answer_edit_text, "  ", R.id.save_button)
        assertEquals("Please enter an answer", toast()); assertEquals("", prefs.getRecoveryQuestion())
        // The answer is stored trimmed.
        question.enter(R.id.answer_edit_text, " Paris ", R.id.save_button)
        assertEquals("Paris", prefs.getRecoveryQuestion())
        assertNext<HideAppsMainActivity>(question.next())
    }

    @Test fun laterPasscodeWrongShowsGroupRightOpensList() {
        // The passcode is stored as the number 123, and "0123" must still match it.
        prefs.setPrivacyPasscode(123); prefs.setRecoveryQuestion("Paris")
        assertNext<EnterPrivacyPasscode>(hiddenAppsEntry())
        val a = open(EnterPrivacyPasscode::class.java)
        val group = a.v<View>(R.id.wrong_pass_group)
        // Three digits are refused before any comparison is made.
        a.enter(pin, "123")
        assertEquals("Enter a valid 4 digit passcode", toast())
        a.enter(pin, "1230")
        // A wrong four-digit code shows the error group and stays on this screen; the next edit
        // hides the group again.
        assertEquals(View.VISIBLE, group.visibility); assertNull(a.next())
        a.v<EditText>(pin).setText("0")
        assertEquals(View.GONE, group.visibility)
        a.enter(pin, "0123")
        assertNext<HideAppsMainActivity>(a.next())
    }

    @Test fun rightPasscodeWithoutStoredAnswerAsksTheQuestion() {
        // No recovery answer is stored, so a correct passcode leads to the question screen.
        prefs.setPrivacyPasscode(4321)
        val a = open(EnterPrivacyPasscode::class.java)
        a.enter(pin, "4321")
        assertNext<SecurityQuestionActivity>(a.next())
    }

    @Test fun forgotPasscodeChecksTheStoredAnswer() {
        prefs.setPrivacyPasscode(1111); prefs.setRecoveryQuestion("Paris")
        val a = open(EnterPrivacyPasscode::class.java)
        a.v<View>(R.id.answer_security_question).performClick(); idleMainLooper()
        val d = a.supportFragmentManager.fragments.filterIsInstance<AnswerSecurityQuestionDialog>().single().requireView()
        val error = d.v<View>(R.id.wrong_answer_tv)
        // A wrong answer shows the error and starts nothing; editing the field hides the error.
        d.v<EditText>(R.id.recovery_question_answer).setText("Rome")
        d.v<View>(R.id.save_button).performClick()
        assertEquals(View.VISIBLE, error.visibility); assertNull(a.next())
        // " Paris " matches the stored answer once trimmed, and the flow goes to choosing a new
        // passcode.
        d.v<EditText>(R.id.recovery_question_answer).setText(" Paris ")
        assertEquals(View.GONE, error.visibility)
        d.v<View>(R.id.save_button).performClick()
        assertNext<ChoosePrivacyPasscodeActivity>(a.next()); assertTrue(a.isFinishing)
    }

    @Test fun hiddenListOpensAndUnhides() {
        val pm = shadowOf(app.packageManager)
        for (p in listOf("com.x.notes", "com.x.games")) {
            val cn = ComponentName(p, "$p.Main")
            // substring(6) drops "com.x.", so the labels are "notes" and "games".
            pm.addActivityIfNotPresent(cn).apply { nonLocalizedLabel = p.substring(6) }
            pm.addIntentFilterForActivity(cn, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        // Only the games app is hidden, so the list shows one row.
        prefs.setHiddenApps(listOf("com.x.games"))
        val a = open(HideAppsMainActivity::class.java)
        val list = a.v<RecyclerView>(R.id.hidden_apps_recycler)
        assertEquals(1, list.adapter!!.itemCount)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("games", row.v<TextView>(R.id.app_name_text_view).text)
        assertEquals(Color.WHITE, row.v<TextView>(R.id.app_name_text_view).currentTextColor) // light on the black screen
        // Taps the row and picks an item of its dialog: 0 launches the app's main activity, and 1
        // unhides it, which empties both the stored list and the adapter.
        fun choose(which: Int) { row.performClick(); (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, which, 0); idleMainLooper() }
        choose(0)
        assertEquals(ComponentName("com.x.games", "com.x.games.Main"), shadowOf(app).nextStartedActivity.component)
        choose(1)
        assertEquals(emptyList<String>(), prefs.getHiddenApps()); assertEquals(0, list.adapter!!.itemCount)
    }
}
