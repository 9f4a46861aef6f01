/*
 * Checks the screens that follow account creation: BioActivity saving the bio and choosing between
 * the questions and the result, IntroSliderActivity adding up the answers, and
 * SuccessAccountCreatedActivity mapping the sum to an alien type and saving it. The helpers bio()
 * and result() open each screen directly; result() supplies the personSum extra that the earlier
 * steps would send. The writes run in callbacks that finish only once idle() has run, so each
 * database read here comes after an idle().
 */
package com.evronia.two.chatapp.activities;

import static com.evronia.two.chatapp.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evronia.two.chatapp.BioActivity;
import com.evronia.two.chatapp.HomeActivity;
import com.evronia.two.chatapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Bio, the questions and the result: the sign-up steps after the account exists. */
@RunWith(RobolectricTestRunner.class)
public class SignUpStepsTest {

    private BioActivity bio(String text) {
        BioActivity activity = Robolectric.buildActivity(BioActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.bio_edit_text)).setText(text);
        return activity;
    }

    /**
     * The extra has to be in the launch intent, because the type is already shown by the time
     * setup() returns.
     */
    private SuccessAccountCreatedActivity result(int personSum) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SuccessAccountCreatedActivity.class)
                .putExtra("personSum", personSum);
        return Robolectric.buildActivity(SuccessAccountCreatedActivity.class, intent).setup().get();
    }

    @Test
    public void bioIsStoredThenQuestionsOrSkip() {
        String uid = signIn("zorg");
        BioActivity activity = bio("I like stars");
        click(activity, R.string.start_questions);
        idle();
        assertEquals("I like stars", read(users().child(uid).child("bio")).getValue());
        assertEquals(IntroSliderActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A second BioActivity, with an empty bio: skipping stores the literal "null" and goes
        // straight to the result with a sum of 0, since no question was answered.
        activity = bio("");
        click(activity, R.string.skip);
        idle();
        assertEquals("null", read(users().child(uid).child("bio")).getValue());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SuccessAccountCreatedActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("personSum", -1));
    }

    @Test
    public void questionsAddUpTheAnswers() {
        IntroSliderActivity activity = Robolectric.buildActivity(IntroSliderActivity.class).setup().get();
        // If each answer_N counts N, these five clicks give 3+0+2+3+1 = 9, the sum the test
        // expects.
        int[] answers = {R.id.answer_3, R.id.answer_0, R.id.answer_2, R.id.answer_3, R.id.answer_1};
        for (int answer : answers) {
            // Checked before every click, so the screen must not move on early, for instance after
            // the fourth answer.
            assertNull(shadowOf(activity).getNextStartedActivity());
            activity.findViewById(answer).performClick();
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SuccessAccountCreatedActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(9, next.getIntExtra("personSum", -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resultStoresPersonTypeAndOpensHome() {
        String uid = signIn("zorg");
        SuccessAccountCreatedActivity activity = result(9);
        assertEquals(activity.getString(R.string.fire_alien), ((TextView) activity.findViewById(R.id.alien_type_name)).getText());
        click(activity, R.string.explore_now);
        idle();
        // The value comes back as the Long 9L, because whole numbers are stored as longs.
        assertEquals(9L, read(users().child(uid).child("personType")).getValue());
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void personSumRangesPickTheAlienType() {
        signIn("zorg");
        // Pairs at the edge of each range: 0 and 4 give ether, 5 and 6 earth, 7 and 8 water, 9 and
        // 11 fire, 12 and 13 air, and 14 and 15 ether again, so ether sits at both ends.
        int[][] cases = {{0, R.string.ether_alien, R.mipmap.etherr}, {4, R.string.ether_alien, R.mipmap.etherr},
                {5, R.string.earth_alien, R.mipmap.earth}, {6, R.string.earth_alien, R.mipmap.earth},
                {7, R.string.water_alien, R.mipmap.water}, {8, R.string.water_alien, R.mipmap.water},
                {9, R.string.fire_alien, R.mipmap.fire}, {11, R.string.fire_alien, R.mipmap.fire},
                {12, R.string.air_alien, R.mipmap.air}, {13, R.string.air_alien, R.mipmap.air},
                {14, R.string.ether_alien, R.mipmap.etherr}, {15, R.string.ether_alien, R.mipmap.etherr}};
        for (int[] c : cases) {
            SuccessAccountCreatedActivity activity = result(c[0]);
            // Prefixing personSum to the message names the failing case when an assertion breaks.
            assertEquals("personSum " + c[0], activity.getString(c[1]),
                    ((TextView) activity.findViewById(R.id.alien_type_name)).getText().toString());
            // getCreatedFromResId checks which mipmap the image was loaded from, rather than
            // comparing pixels.
            assertEquals("personSum " + c[0], c[2],
                    shadowOf(((ImageView) activity.findViewById(R.id.type_img)).getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void offlineBioAndResultStayWithTheErrorDialog() {
        String uid = signIn("zorg");
        setNetwork(false);
        BioActivity activity = bio("hello");
        click(activity, R.string.start_questions);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn));
        // Resetting clears the dialog from the first click, so the next assertion can only see a
        // dialog that the skip click showed.
        ShadowDialog.reset();
        click(activity, R.string.skip);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn));
        assertFalse(activity.isFinishing());

        // With the network still off, the result screen also refuses to save and stays open.
        SuccessAccountCreatedActivity result = result(3);
        ShadowDialog.reset();
        click(result, R.string.explore_now);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn));
        idle();
        // After idling, neither offline write has landed: the bio is not the typed text, and
        // personType reads 0, not the 3 passed to the result screen.
        assertFalse(read(users().child(uid).child("bio")).getValue().equals("hello"));
        assertEquals(0L, read(users().child(uid).child("personType")).getValue());
        assertNull(shadowOf(result).getNextStartedActivity());
    }
}
