/*
 * Shows a searchable list of country entries from the country_codes string array, each a
 * comma-separated "code,abbreviation,name" string, and reports the tapped entry to MainActivity. A
 * background loader builds a SuggestCountry whose abbreviations are moved to the front of the full
 * list before the adapter is created. Until that load finishes there is no adapter, so neither the
 * list nor the search works. Typing filters through the adapter's Filter, which matches the query
 * against all three fields. Because firstInit is static, the progress dialog is shown only until
 * the first load completes in the process.
 */
package com.zendenix.jink.components.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zendenix.jink.R;
import com.zendenix.jink.components.SuggestCountry;
import com.zendenix.jink.utils.Utils;
import com.zendenix.jink.widget.RoundedAvatarDrawable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CountryChooserFragment extends AbstractJinkFragment
                                    implements AdapterView.OnItemClickListener,
                                               TextView.OnEditorActionListener,
                                               LoaderManager.LoaderCallbacks<SuggestCountry> {

    private CountryChooserListAdapter   mCountryListAdapter;
    private ListView                    mCountryListView;
    private EditText                    mSearchEditText;
    private List<String>                mFullCountryList = new ArrayList<>();
    /**
     * Static, so it outlives this fragment instance: once any load has finished, later instances
     * skip the progress dialog.
     */
    private static boolean              firstInit = true;
    private View                        view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_country_chooser, container, false);
        mSearchEditText = (EditText) view.findViewById(R.id.country_chooser_search_edittext);
        mSearchEditText.setOnEditorActionListener(this);
        mCountryListView = (ListView) view.findViewById(R.id.country_chooser_country_listview);
        // Copied into a modifiable ArrayList because onLoadFinished removes and inserts items,
        // which the fixed-size list from Arrays.asList would reject.
        mFullCountryList = new ArrayList<>(Arrays.asList(getResources().getStringArray(
                                                            R.array.country_codes)));
        mCountryListView.setOnItemClickListener(this);
        mCountryListView.setTextFilterEnabled(true);
        mCountryListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Keeps an enclosing scrolling parent from taking over the gesture. Returning
                // false still lets the list scroll and handle clicks normally.
                view.getParent().requestDisallowInterceptTouchEvent(true);
                Utils.hideSoftKeyboard(mSearchEditText);
                mSearchEditText.clearFocus();
                return false;
            }
        });
        mSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Before onLoadFinished creates the adapter, text changes are ignored.
                if (mCountryListAdapter != null)
                    mCountryListAdapter.getFilter().filter(s);
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
        if (firstInit) {
            getProgressDialog().show();
        }
        // initLoader alone does not start an AsyncTaskLoader that does not override
        // onStartLoading, so forceLoad is what runs loadInBackground. Each new view reloads even
        // when the loader with id 0 already exists in the activity's loader manager.
        getActivity().getSupportLoaderManager().initLoader(0, null, this).forceLoad();
        return view;
    }

    @Override
    public boolean handleMessage(Message message) {
        // Every message is reported as not handled.
        return false;
    }

    private class CountryChooserListAdapter extends BaseAdapter implements Filterable {
        private List<String>    mCountries = new ArrayList<>();
        private DataFilter      mFilter = null;


        public CountryChooserListAdapter(List<String> items) {
            mCountries = items;
        }

        @Override
        public Filter getFilter() {
            // One filter per adapter is created on first use and reused, so its last result list
            // stays reachable between searches.
            if (mFilter == null) {
                mFilter = new DataFilter();
            }
            return mFilter;
        }

        private class DataFilter extends Filter {
            /**
             * A new list is created at the start of each non-empty search, so the list the adapter
             * holds is never refilled while it is drawn.
             */
            private List<String> mFilteredList = new ArrayList<>();
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                if (constraint == null || constraint.length() == 0) {
                    filterResults.count = mFullCountryList.size();
                    filterResults.values = mFullCountryList;
                } else {
                    mFilteredList = new ArrayList<>();
                    String con = constraint.toString().toLowerCase();
                    for(String p : mFullCountryList) {
                        String[] split = p.split(",");
                        String   countryCode = split[0];
                        String   countryAbbr = split[1].toLowerCase();
                        String   country = split[2].toLowerCase();
                        if (country.contains(con) || countryCode.contains(con)
                                || countryAbbr.contains(con)) {
                            mFilteredList.add(p);
                        }
                    }
                    filterResults.count = mFilteredList.size();
                    filterResults.values = mFilteredList;
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                TextView noResult = (TextView) view.findViewById(
                                                                R.id.country_chooser_country_no_result_text);
                mCountries = (List<String>) results.values;
                if (mCountries.size() == 0) {
                    noResult.setVisibility(View.VISIBLE);
                } else {
                    noResult.setVisibility(View.GONE);
                }
                notifyDataSetChanged();
                mCountryListView.requestLayout();
            }
        }

        @Override
        public int getCount() {
            return mCountries.size();
        }

        @Override
        public Object getItem(int position) {
            return mCountries.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so clicks identify the entry through the row's tag, not the
            // id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CountryListCellViewHolder holder;
            // A new row is inflated only when none is recycled. Its child views are cached in a
            // holder tag so recycled rows skip findViewById.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(
                                                                    R.layout.country_chooser_list_item, parent, false);
                holder = new CountryListCellViewHolder();
                holder.mCountryFlagImageView = (ImageView) convertView.findViewById(
                                                                R.id.country_chooser_list_country_flag_imageview);
                holder.mCountryNameTextView = (TextView) convertView.findViewById(
                                                                R.id.country_chooser_list_country_name_textview);
                holder.mCountryCodeTextView = (TextView) convertView.findViewById(
                        R.id.country_chooser_list_country_code_textview);
                convertView.setTag(holder);
            } else {
                holder = (CountryListCellViewHolder) convertView.getTag();
            }
            String[] countryInfo = mCountries.get(position).split(",");
            // The flag drawable is found by the lowercased abbreviation used as a resource name.
            // When no such drawable exists, getIdentifier gives 0, decodeResource returns null,
            // and the row falls back to a transparent image.
            Bitmap    flagBitmap = BitmapFactory.decodeResource(getResources(),
                    getResources().getIdentifier(countryInfo[1].toLowerCase(),
                            "drawable", getActivity().getPackageName()));
            if (flagBitmap != null) {
                holder.mCountryFlagImageView.setImageDrawable(new RoundedAvatarDrawable(flagBitmap,
                        flagBitmap.getHeight(), flagBitmap.getWidth()));
            } else {
                holder.mCountryFlagImageView.setImageResource(R.color.transparent);
            }
            holder.mCountryNameTextView.setText(countryInfo[2]);
            holder.mCountryCodeTextView.setText(countryInfo[0]);
            // The whole entry string is stored under its own key, apart from the holder tag, and
            // onItemClick reads it back.
            convertView.setTag(R.id.country_code_id, mCountries.get(position));
            return convertView;
        }
    }

    private static class CountryListCellViewHolder {
        public TextView mCountryNameTextView;
        public TextView mCountryCodeTextView;
        public ImageView    mCountryFlagImageView;
    }

    @Override
    public Loader<SuggestCountry> onCreateLoader(int id, Bundle args) {
        return new InitLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<SuggestCountry> loader, SuggestCountry suggestCountry) {
        // The list is reordered only while the fragment is attached, but the dialog is dismissed
        // in either case. For each suggested abbreviation in order, the matching entry is moved to
        // index pos, so suggestions lead in the order given. Example: [A,B,C] with suggestions [c,
        // a] becomes [C,A,B] after pos 0 and stays so after pos 1. Remove-then-add keeps the size
        // fixed, so the cached size holds. Because the reordering is done on mFullCountryList
        // itself, an empty search also shows suggestions first.
        if (isAdded()) {
            int size = mFullCountryList.size();
            for (int pos = 0; pos < suggestCountry.getAbbrCountryNames().size(); pos++) {
                for (int i = 0; i < size; i++) {
                    String item = mFullCountryList.get(i);
                    String countryAbbr = item.split(",")[1].toLowerCase();
                    if (countryAbbr.equals(suggestCountry.getAbbrCountryNames().get(pos).toLowerCase())) {
                        mFullCountryList.remove(i);
                        mFullCountryList.add(pos, item);
                    }
                }
            }
            mCountryListAdapter = new CountryChooserListAdapter(mFullCountryList);
            mCountryListView.setAdapter(mCountryListAdapter);
            // Cleared only after a load that ran while attached, so a detached finish still shows
            // the dialog next time.
            firstInit = false;
        }
        getProgressDialog().dismiss();
    }

    @Override
    public void onLoaderReset(Loader<SuggestCountry> loader) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Utils.hideSoftKeyboard(mSearchEditText);
        // Reads the "code,abbreviation,name" entry stored by getView, not the adapter position,
        // and hands it to the activity.
        String bundleValue = (String) view.getTag(R.id.country_code_id);
        onCountrySelected(bundleValue);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Search, next and unspecified actions only hide the keyboard and consume the event. Other
        // actions return false so the default handling still runs.
        if ((actionId == EditorInfo.IME_ACTION_SEARCH
                || actionId == EditorInfo.IME_ACTION_NEXT
                || actionId == EditorInfo.IME_ACTION_UNSPECIFIED)
                && checkActivity()) {
            InputMethodManager in = (InputMethodManager) getActivity().
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            in.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
            return true;
        }
        return false;
    }

    /**
     * Static, so the loader keeps only the Context it was given. loadInBackground runs on a worker
     * thread, and its result reaches onLoadFinished on the UI thread.
     */
    static class InitLoader extends AsyncTaskLoader<SuggestCountry> {

        public InitLoader(Context context) {
            super(context);
        }

        @Override
        public SuggestCountry loadInBackground() {
            SuggestCountry suggestCountry = new SuggestCountry(getContext());
            suggestCountry.load();
            return suggestCountry;
        }
    }
}
