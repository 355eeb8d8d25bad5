/*
 * Collects feedback on one session over three pages of a ViewFlipper and sends it as an email. The
 * Previous and Next buttons slide between pages, while the RadioGroup jumps straight to a page
 * without animation. Each way of moving ends in updateUI, which reads the displayed page into
 * currentPage and syncs the buttons and the radio. On the last page, Next becomes a submit that
 * builds an email from the answered questions and the session title passed in the intent.
 */
package com.allerio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.allerio.android.R;
import com.allerio.android.config.Noun;
import com.allerio.android.utils.UIUtils;

public class SessionFeedbackActivity extends AlleRioActivity {

    /**
     * Key of the title extra, which appears only in the email subject.
     */
    public static final String SESSION_TITLE_EXTRA = "session_title";

	private static final int LEFT = 0;
	private static final int RIGHT = 1;
	/**
	 * Index of the last flipper page; pages are counted from 0, so there are three.
	 */
	private static final int MAX_PAGE = 2;

	private String[] ratingValues;
	private String[] yesNo;
	
	ViewFlipper flipper;
	RadioGroup pageSelector;
	Button next;
	Button previous;
	ListView ratings;
	ListView expectations;
	EditText comments;
	private int currentPage;
	private String sessionTitle;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);

		String sessionNoun = getConfig().getNoun("sessions", Noun.TYPE_SINGULAR);
		UIUtils.setTitle(this, getString(R.string.feedback_session_title_format, sessionNoun));
		
		TextView prompt = (TextView) findViewById(R.id.feedback_prompt);
		TextView rate = (TextView) findViewById(R.id.feedback_rate);
		TextView expected = (TextView) findViewById(R.id.feedback_expected);
		
		prompt.setText(getString(R.string.feedback_prompt_format, sessionNoun));
		rate.setText(getString(R.string.feedback_rate_format, sessionNoun));
		expected.setText(getString(R.string.feedback_expected_format, sessionNoun));
		
		Bundle extras = getIntent().getExtras();
    	sessionTitle = extras.getString(SESSION_TITLE_EXTRA);
    	
    	ratingValues = getResources().getStringArray(R.array.feeback_ratings);
    	yesNo = getResources().getStringArray(R.array.yes_no);
    	
    	flipper = (ViewFlipper) findViewById(R.id.flipper);
    	pageSelector = (RadioGroup) findViewById(R.id.page_selector);
    	previous = (Button) findViewById(R.id.prev);
    	next = (Button) findViewById(R.id.next);
      	comments = (EditText) findViewById(R.id.comments);
      	    	
    	// Start at page 0
    	currentPage = 0;
    	
    	pageSelector.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int id) {
					RadioButton rb = (RadioButton) findViewById(id);
					// Each radio button's tag holds its page index as a string; a non-numeric tag
					// would make parseInt throw.
					int tag = Integer.parseInt((String) rb.getTag());
					// Remove animations
					flipper.setInAnimation(null);
					flipper.setOutAnimation(null);
					// Move to page
					flipper.setDisplayedChild(tag);
					// Update the UI
					updateUI();
				}
    	});
    	
    	populateQuestions();
    	
    	updateUI();
    	
	}

	
	public void previousOnClick(View v) {
		// The new page slides in from the left while the old one leaves to the right. updateUI
		// disables this button on page 0, so showPrevious never wraps round to the last page.
		flipper.setInAnimation(animateInFrom(LEFT));
		flipper.setOutAnimation(animateOutTo(RIGHT));
		flipper.showPrevious();
    	updateUI();
	}
	
	
	public void nextOnClick(View v) {
		// On the last page this button submits rather than flipping, so showNext never wraps back
		// to page 0.
		if (currentPage != MAX_PAGE ) {
			flipper.setInAnimation(animateInFrom(RIGHT));
			flipper.setOutAnimation(animateOutTo(LEFT));
			flipper.showNext();
	    	updateUI();
		} else {
			// Put all question info into email and fire off a send intent
			String sessionNoun = getConfig().getNoun("sessions", Noun.TYPE_SINGULAR);
			// The body starts with the title line and adds a section only for each question that
			// was answered. getCheckedItemPosition returns -1 when nothing is chosen; a choice at
			// position 2 adds ratingValues[2] after the question text.
			String body = getString(R.string.feedback_session_title_format, sessionNoun) + "\n\n";
			String commentsText = comments.getText().toString();
			
			if (ratings.getCheckedItemPosition() != -1)
				body += getString(R.string.feedback_rate_format, sessionNoun) + "\n\n" + ratingValues[ratings.getCheckedItemPosition()] + "\n\n";
			
			if (expectations.getCheckedItemPosition() != -1)
				body += getString(R.string.feedback_expected_format, sessionNoun) + "\n\n" + yesNo[expectations.getCheckedItemPosition()] + "\n\n";
			
			if (commentsText != null && !commentsText.equals(""))
				body += getString(R.string.feedback_comments) + "\n\n" + comments.getText().toString() + "\n\n";

			// Namespace and event id are joined without a separator and added to the subject.
			String appSuffix = " (App: " + getConfig().getNamespace() + getConfig().getEventNameId() + ")";
			
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("message/rfc822");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {getConfig().getFeedbackEmail()});
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.feedback_session_subject_format, sessionNoun) + " " + sessionTitle + appSuffix); 
			emailIntent.putExtra(Intent.EXTRA_TEXT, body);
			startActivity(Intent.createChooser(emailIntent, getString(R.string.share_send_via)));
		}
	}
	
	private void populateQuestions() {
		ratings = (ListView) findViewById(R.id.rating_list);
		// Single-choice mode makes getCheckedItemPosition return one index into the same array
		// that fills the list.
		ratings.setAdapter(new ArrayAdapter<String> (this, android.R.layout.simple_list_item_single_choice, ratingValues));
		ratings.setItemsCanFocus(false);
		ratings.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		expectations = (ListView) findViewById(R.id.expected_list);
		expectations.setAdapter(new ArrayAdapter<String> (this, android.R.layout.simple_list_item_single_choice, yesNo));
		expectations.setItemsCanFocus(false);
		expectations.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}


	private void updateUI() {
		// Get current page
		currentPage = flipper.getDisplayedChild();
		// Previous button
		if (currentPage == 0)
			previous.setEnabled(false);
		else
			previous.setEnabled(true);
		// Next button
		if (currentPage == MAX_PAGE)
			next.setText(R.string.feedback_submit);
		else
			next.setText(R.string.feedback_next);
		// Set radio
		RadioButton rb = (RadioButton) pageSelector.getChildAt(currentPage);
		// Checking the radio fires the group listener, which shows the same page and calls
		// updateUI again. The second setChecked finds the button already checked and fires
		// nothing, so the loop stops after one round.
		rb.setChecked(true);
	}


	/**
	 * Slides a page in horizontally, from one parent width to the left (-1.0) or right (1.0) to
	 * its place at 0, over 250 ms with an accelerating curve.
	 */
	private Animation animateInFrom(int fromDirection) {
		Animation inFrom = null;
		
		switch (fromDirection) {
			case LEFT:
				inFrom = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
	                    -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
	                    Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
	                    0.0f);
				break;
			case RIGHT:
				inFrom = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f,
						Animation.RELATIVE_TO_PARENT, 0.0f,
						Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
						0.0f);
				break;
		}
		
		inFrom.setDuration(250);
		inFrom.setInterpolator(new AccelerateInterpolator());
		return inFrom;
	}
	
	
	/**
	 * The mirror image of animateInFrom: the page moves from 0 to one parent width left or right,
	 * with the same 250 ms accelerating timing.
	 */
	private Animation animateOutTo(int toDirection) {
		Animation outTo = null;
		
		switch (toDirection) {
		case LEFT:
				outTo = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
						Animation.RELATIVE_TO_PARENT, -1.0f,
						Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
						0.0f);
			break;
		case RIGHT:
			outTo = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
					Animation.RELATIVE_TO_PARENT, 1.0f,
					Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
					0.0f);
			break;
		}
		
		outTo.setDuration(250);
		outTo.setInterpolator(new AccelerateInterpolator());
		return outTo;
	}
	
	
}
