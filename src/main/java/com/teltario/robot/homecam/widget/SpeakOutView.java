/*
 * Full-screen text entry for spoken messages, built on SpeakEditText, with a history list that can
 * be toggled. Enter or the send action submits non-blank text through onSubmit, a touch-down on
 * the root passes the current text to onSpeak, and the back key goes to onBackPressed. Both send
 * paths then hide the keyboard and history, clear the text and start a speak-log reload. show
 * raises the keyboard and asks for saved messages. historyHidden records whether the keyboard or
 * the history is shown, and toggleHistory keeps that flag, the button icon and the list's
 * visibility in step.
 */
package com.teltario.robot.homecam.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.robot.homecam.R;
import com.teltario.robot.homecam.adapter.HistoryAdapter;
import com.teltario.robot.homecam.model.SpeakLog;
import com.teltario.robot.homecam.handler.DbAsyncQueryHandler;

import java.util.ArrayList;
import java.util.List;

public class SpeakOutView extends RelativeLayout {
    public final String tag = "SpeakOut";
    SpeakEditText editText;
    ImageButton historyButton;
    ListView historyList;
    private List<SpeakLog> historyItems = new ArrayList<>();
    Activity activity;
    View rootView;
    SpeakOutListener listener;
    /**
     * Starts true and is cleared the first time a large keyboard is seen, so the edit box margin
     * is set at most once per view.
     */
    boolean layoutAdjusted = true;
    /**
     * True while the history list is hidden; toggleHistory and resetInput keep it matched to the
     * list's visibility.
     */
    boolean historyHidden = true;

    public interface SpeakOutListener {
        void onBackPressed();

        void onSpeak(String message);

        void onSubmit(String message);
    }

    public SpeakOutView(Activity activity, SpeakOutListener listener) {
        super(activity);
        this.activity = activity;
        this.listener = listener;
        this.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        rootView = LayoutInflater.from(activity).inflate(R.layout.hc_view_speak_out, this, true);
        initViews();
    }

    private void initViews() {
        historyList = (ListView) findViewById(R.id.hc_list_speak_out_history);
        // The adapter is given historyItems, the same list that getSpeakLog passes to the query
        // handler and that resetInput clears.
        HistoryAdapter adapter = new HistoryAdapter(getContext(), historyItems);
        historyList.setAdapter(adapter);

        editText = (SpeakEditText) findViewById(R.id.hc_edit_speak_out_b);
        editText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(tag, "editText OnClickListener() may soft keyboard show");
                // Tapping the field while history is open switches back to the keyboard.
                if (!historyHidden) toggleHistory();
            }
        });

        // Returning false from onCreateActionMode stops the selection action mode from starting,
        // so no cut, copy or paste bar appears.
        editText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            boolean smallText;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // smallText starts false, so text shown before the field is first emptied keeps
                // the layout's size. After that, an empty field uses 14dp and the first character
                // switches it to 17dp.
                if (s.length() == 0) {
                    smallText = true;
                    editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                } else if (smallText) {
                    smallText = false;
                    editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                }
            }


            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        editText.setBackKeyListener(new SpeakEditText.BackKeyListener() {
            @Override
            public void onBackKey() {
                // listener must be non-null; SpeakEditText calls this when the back key goes down.
                listener.onBackPressed();
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.d(tag, "onEditorAction()-KeyEvent = " + event + ", actionId = " + actionId);
                // A null event comes from an IME action button: only the send action submits, and
                // other actions are left unhandled.
                if (event == null) {
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        sendTypedText();
                    } else {
                        return false;
                    }
                } else {
                    // With a key event, only IME_NULL is handled. Enter submits on key down and
                    // its key up is consumed; other keys are consumed without sending.
                    if (actionId == EditorInfo.IME_NULL) {
                        if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                            // Only send on KEY_DOWN so that the matching KEY_UP does not send again
                            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                                return true;
                            }
                            sendTypedText();
                        }
                    } else {
                        return false;
                    }
                }
                return true;
            }
        });

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int screenHeight = rootView.getRootView().getHeight();
                int windowVisibleHeight = r.bottom - r.top;
                int softKeyboardHeight = screenHeight - windowVisibleHeight;

                // Only a gap larger than half the screen counts. With screenHeight 2000 and
                // visible height 900 the gap is 1100; for an edit box 120 px high and a 30 px
                // margin dimension, topMargin is 900 - (120 + 30) = 750.
                if (softKeyboardHeight != 0 && softKeyboardHeight > screenHeight / 2 && layoutAdjusted) {
                    layoutAdjusted = false;
                    RelativeLayout editLayout = (RelativeLayout) findViewById(R.id.hc_layout_edit_speak_out_b);
                    LayoutParams params = (LayoutParams) editLayout.getLayoutParams();
                    int editTopMargin = windowVisibleHeight - (editLayout.getHeight() + getResources().getDimensionPixelSize(R.dimen.hc_sw360_dimen_10dp));
                    Log.d(tag, "screenHeight = " + screenHeight + ", windowVisibleHeight = " + windowVisibleHeight
                            + ", editLayout.getHeight() = " + editLayout.getHeight() +
                            ", 10dp = " + getResources().getDimensionPixelSize(R.dimen.hc_sw360_dimen_10dp) +
                            ", marginTop = " + editTopMargin);
                    params.topMargin = editTopMargin;
                    editLayout.setLayoutParams(params);
                }
            }
        });

        rootView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Speaks whatever is typed, including empty text, then resets; returning false
                    // lets the touch go on to other handlers.
                    sendOnTouch();
                }
                return false;
            }
        });
        historyButton = (ImageButton) findViewById(R.id.hc_btn_speak_out_history);
        historyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleHistory();
            }
        });

        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(tag, "onItemClick()");
                // Copies the chosen message into the field for editing; it is not sent.
                editText.setText(historyItems.get(position).getMessage());
            }
        });
    }

    public void show() {
        Log.d(tag, "initView()");
        // The keyboard is raised first, then the saved messages are requested into historyItems.
        showKeyboard();
        getSpeakLog();
    }

    public void showKeyboard() {
        Log.d(tag, "showKeyboardView()");
        editText.requestFocus();
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public void hideKeyboard() {
        Log.d(tag, "hideKeyboardView()");
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    private void sendTypedText() {
        // Whitespace-only input is dropped, but the untrimmed text is what gets submitted.
        if (TextUtils.isEmpty(editText.getText().toString().trim())) return;
        listener.onSubmit(editText.getText().toString());
        resetInput();
    }

    private void sendOnTouch() {
        listener.onSpeak(editText.getText().toString());
        resetInput();
    }

    private void resetInput() {
        hideKeyboard();
        historyList.setVisibility(View.GONE);
        // Clearing the text also runs the watcher, so the empty field goes back to 14dp.
        editText.setText("");
        historyHidden = true;
        // historyItems is emptied here, and a speak-log load is started on a new handler.
        historyItems.clear();
        new DbAsyncQueryHandler(activity.getContentResolver()).loadSpeakLogs();
    }

    public void setPerText(String message) {
        // Replacing the text runs the same watcher, so the size follows the same 14dp and 17dp
        // rule.
        editText.setText(message);
    }


    private void getSpeakLog() {
        DbAsyncQueryHandler queryHandler = new DbAsyncQueryHandler(activity.getContentResolver());
        queryHandler.loadSpeakMessages(historyItems);
    }

    private void toggleHistory() {
        // Opening history hides the keyboard and shows the keyboard icon; closing does the
        // reverse, so the button always offers the other mode.
        if (historyHidden) {
            historyHidden = false;
            historyButton.setImageResource(R.drawable.hc_asus_zenbomobile_cn_btn_keyboard);
            hideKeyboard();
            historyList.setVisibility(View.VISIBLE);
        } else {
            historyHidden = true;
            historyButton.setImageResource(R.drawable.hc_asus_zenbomobile_cn_btn_history);
            showKeyboard();
            historyList.setVisibility(View.GONE);
        }
    }
}
