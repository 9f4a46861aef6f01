/*
 * Runs a short questionnaire with one question on screen at a time. onCreate loads the question
 * texts and one flat array of answer texts, then showQuestion fills the text view and the four
 * buttons for questionIndex. Each call to answerBtn adds the tapped button's position to personSum
 * and advances questionIndex. After the last question it hands the total to
 * SuccessAccountCreatedActivity and closes this screen.
 */
package com.evronia.two.chatapp.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evronia.two.chatapp.R;

/**
 * Asks the questions one after another. Each answer is worth its place among the four (0 to 3),
 * and their sum is passed on as personSum.
 */
public class IntroSliderActivity extends AppCompatActivity {
    Context context = this;
    TextView questionText;
    Button[] answerBtns;
    String[] questions, answers;
    int questionIndex = 0;
    int personSum = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro_slider);
        questionText = findViewById(R.id.question_text);
        // The order of this array sets each answer's score, from answer_0 worth 0 to answer_3
        // worth 3, and also which answer text each button gets.
        answerBtns = new Button[]{findViewById(R.id.answer_0), findViewById(R.id.answer_1),
                findViewById(R.id.answer_2), findViewById(R.id.answer_3)};
        questions = getResources().getStringArray(R.array.intro_questions);
        // Four answers per question, in question order.
        answers = getResources().getStringArray(R.array.intro_answers);
        // The questions array must not be empty, because showQuestion reads questions[0] at once.
        showQuestion();
    }

    public void answerBtn(View view) {
        for (int i = 0; i < answerBtns.length; i++) {
            // The match is by identity with the clicked view. Example: answers on buttons 0, 2 and
            // 3 over three questions give personSum 5.
            if (answerBtns[i] == view) personSum += i;
        }
        questionIndex++;
        // With three questions, the third click raises questionIndex to 3, which fails this test
        // and ends the questionnaire.
        if (questionIndex < questions.length) {
            showQuestion();
        } else {
            Intent intent = new Intent(context, SuccessAccountCreatedActivity.class);
            intent.putExtra("personSum", personSum);
            startActivity(intent);
            // finish removes this screen, so Back from the next screen does not return to the
            // questions.
            finish();
        }
    }

    private void showQuestion() {
        questionText.setText(questions[questionIndex]);
        for (int i = 0; i < answerBtns.length; i++) {
            // The flat index is the question times four plus the button. Example: question 1,
            // button 3 reads answers[7].
            answerBtns[i].setText(answers[questionIndex * answerBtns.length + i]);
        }
    }
}
