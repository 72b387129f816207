/*
 * Builds all of its views in code: a white, raised bar row and a ListView of suggestions below it.
 * searchables holds every entry added. updateResults filters them into shownResults, which the
 * adapter shows, and runs after each text change, click in the field, open, close and change to
 * the searchables. searchOpen decides whether the list may appear, and hiding the box closes an
 * open search. The listener, if set, hears of opening, closing, text changes, searches, clearing,
 * back clicks and the back key pressed while the keyboard is up.
 */
package com.evtevik.khmersong.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evtevik.khmersong.R;
import com.quinny898.library.persistentsearch.SearchResult;

import java.util.ArrayList;
import java.util.List;

import evtevik.tool.Utils;

/**
 * The search bar: a back arrow, the text field and a clear button, with the stored search texts
 * that contain the typed text listed below it while the search is open.
 */
public class SearchBox extends LinearLayout {

    public interface SearchListener {
        void onSearchOpened();

        void onSearchClosed();

        void onSearchTermChanged();

        void onSearch(String searchTerm);

        void onSearchCleared();

        void onBackClicked();

        void onKeyboardClosed();
    }

    /**
     * Tint for the bar icons and for each row's image.
     */
    private static final int ICON_COLOR = 0xFF616161;

    private EditText editText;
    private ImageView btnClear;
    private ListView results;
    /**
     * searchables keeps every entry in the order added; shownResults is the filtered subset,
     * indexed by list position.
     */
    private final List<SearchResult> searchables = new ArrayList<>();
    private final List<SearchResult> shownResults = new ArrayList<>();
    private ResultAdapter adapter;
    private SearchListener listener;
    private boolean searchOpen;

    public SearchBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        // 12dp of padding on all four sides of each bar icon.
        int pad = dp(12);

        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(HORIZONTAL);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(Color.WHITE);
        ViewCompat.setElevation(bar, dp(4));

        ImageView btnBack = icon(context, R.drawable.abc_ic_ab_back_mtrl_am_alpha, pad);
        btnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing first means the listener gets onSearchClosed before onBackClicked.
                closeSearch();
                if (listener != null) {
                    listener.onBackClicked();
                }
            }
        });
        bar.addView(btnBack);

        editText = new EditText(context) {
            @Override
            public boolean onKeyPreIme(int keyCode, KeyEvent event) {
                // Only ACTION_UP counts, so one press reports once; super still runs, so the
                // keyboard closes as usual.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && listener != null) {
                    listener.onKeyboardClosed();
                }
                return super.onKeyPreIme(keyCode, event);
            }
        };
        editText.setBackgroundColor(Color.TRANSPARENT);
        editText.setTextColor(Color.BLACK);
        editText.setHintTextColor(0xFF9E9E9E);
        editText.setSingleLine(true);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Matches either the keyboard's search action or a hardware Enter key-down; event
                // is null for many keyboard actions, hence the check. Returning true consumes the
                // action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    search(editText.getText().toString());
                    return true;
                }
                return false;
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // INVISIBLE rather than GONE keeps the button's space, so the text field's width
                // does not jump as text comes and goes.
                btnClear.setVisibility(s.length() > 0 ? VISIBLE : INVISIBLE);
                updateResults();
                if (listener != null) {
                    listener.onSearchTermChanged();
                }
            }
        });
        // Brings the suggestion list back after a search has hidden it.
        editText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                updateResults();
            }
        });
        // Width 0 with weight 1 gives the field the space left over by the two icons; its height
        // matches the toolbar.
        bar.addView(editText, new LayoutParams(0, Utils.getToolbarHeight(context), 1));

        btnClear = icon(context, R.drawable.abc_ic_clear_mtrl_alpha, pad);
        btnClear.setVisibility(INVISIBLE);
        btnClear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires afterTextChanged, which hides this button and, while
                // open, lists every searchable before onSearchCleared is sent.
                editText.setText("");
                if (listener != null) {
                    listener.onSearchCleared();
                }
            }
        });
        bar.addView(btnClear);
        addView(bar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        results = new ListView(context);
        results.setBackgroundColor(Color.WHITE);
        results.setVisibility(GONE);
        adapter = new ResultAdapter();
        results.setAdapter(adapter);
        results.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // setSearchString triggers the text watcher, which shows the list again; search
                // must come after it because search hides the list.
                String title = shownResults.get(position).title;
                setSearchString(title);
                search(title);
            }
        });
        addView(results, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private ImageView icon(Context context, int res, int pad) {
        ImageView img = new ImageView(context);
        // mutate gives this view its own drawable, so the tint does not spread to other users of
        // the same resource.
        Drawable d = ContextCompat.getDrawable(context, res).mutate();
        d.setColorFilter(ICON_COLOR, PorterDuff.Mode.SRC_IN);
        img.setImageDrawable(d);
        img.setPadding(pad, pad, pad, pad);
        return img;
    }

    private int dp(int value) {
        // With a density of 2.0, for example, 12 becomes 24 pixels; the cast drops any fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void setSearchListener(SearchListener listener) {
        this.listener = listener;
    }

    public void setHint(String hint) {
        editText.setHint(hint);
    }

    public void setSearchString(String text) {
        editText.setText(text);
        // Puts the cursor after the last character.
        editText.setSelection(editText.getText().length());
    }

    public void addSearchable(SearchResult result) {
        searchables.add(result);
        // Each add refilters the whole list, so adding n entries makes n passes.
        updateResults();
    }

    public void clearSearchable() {
        searchables.clear();
        updateResults();
    }

    public void toggleSearch() {
        if (searchOpen) {
            closeSearch();
        } else {
            openSearch();
        }
    }

    private void openSearch() {
        searchOpen = true;
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the keyboard without forcing it.
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        updateResults();
        if (listener != null) {
            listener.onSearchOpened();
        }
    }

    private void closeSearch() {
        searchOpen = false;
        hideKeyboard();
        editText.clearFocus();
        // searchOpen is already false, so this hides the suggestion list.
        updateResults();
        if (listener != null) {
            listener.onSearchClosed();
        }
    }

    /**
     * A hidden box is a closed one, so the next toggleSearch opens it again.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Only an open box is closed, so the listener gets onSearchClosed just once.
        if (visibility != VISIBLE && searchOpen) {
            closeSearch();
        }
    }

    private void search(String text) {
        // Blank or whitespace-only text does nothing: the keyboard stays and no callback is sent.
        if (text.trim().length() == 0) {
            return;
        }
        hideKeyboard();
        // The list stays hidden until the next text change or click in the field.
        results.setVisibility(GONE);
        if (listener != null) {
            listener.onSearch(text);
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Lists the searchables whose title contains the typed text, ignoring case; all of them when
     * nothing is typed.
     */
    private void updateResults() {
        // Trimmed and lowercased, so typing "  Son " matches a title such as "My song".
        String typed = editText.getText().toString().trim().toLowerCase();
        shownResults.clear();
        for (SearchResult result : searchables) {
            // When nothing is typed, contains("") is true, so every entry with a title is shown;
            // entries with a null title are never listed.
            if (result.title != null && result.title.toLowerCase().contains(typed)) {
                shownResults.add(result);
            }
        }
        adapter.notifyDataSetChanged();
        // The list shows only while the search is open and at least one entry matches.
        results.setVisibility(searchOpen && shownResults.size() > 0 ? VISIBLE : GONE);
    }

    private class ResultAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return shownResults.size();
        }

        @Override
        public Object getItem(int position) {
            return shownResults.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are list positions, so they change whenever the filter does.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            // Rows built here always hold the image first and the text second; the casts below
            // rely on that shape when a row is reused.
            LinearLayout row = (LinearLayout) convertView;
            if (row == null) {
                int pad = dp(12);
                row = new LinearLayout(context);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(pad, 0, pad, 0);
                row.setMinimumHeight(dp(48));
                ImageView img = new ImageView(context);
                // The tint applies to whatever drawable the row is given later.
                img.setColorFilter(ICON_COLOR);
                row.addView(img, new LayoutParams(dp(24), dp(24)));
                TextView tv = new TextView(context);
                tv.setTextColor(Color.BLACK);
                tv.setPadding(pad * 2, 0, 0, 0);
                row.addView(tv);
            }
            SearchResult result = shownResults.get(position);
            ((ImageView) row.getChildAt(0)).setImageDrawable(result.icon);
            ((TextView) row.getChildAt(1)).setText(result.title);
            return row;
        }
    }
}
