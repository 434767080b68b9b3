/*
 * Lets the user pick a place for an event from a map and a search list, and reports the pick to
 * the host activity. Typing two or more bytes asks the data helper for a text search. An
 * ACTION_SEARCH_PLACE_COMPLETE message carries a JSON array, which is parsed into CreateEventPlace
 * items on a queued runnable and posted back into the list adapter. Moving the map by hand clears
 * the selection and queues a SearchPlaceRunnable for the map center, whose
 * RUNNABLE_SEARCH_PLACE_COMPLETE result becomes the place shown in the info panel.
 * isSkipCameraMove marks camera moves made by code so that the following camera change does not
 * start such a search. Tapping the info panel while a place is selected calls the listener and
 * pops this fragment.
 */
package com.zendenix.jink.map.event;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.zendenix.jink.R;
import com.zendenix.jink.components.fragment.AbstractJinkFragment;
import com.zendenix.jink.components.navigation.Navigator;
import com.zendenix.jink.map.event.runnable.SearchPlaceRunnable;
import com.zendenix.jink.utils.LocationUtils;
import com.zendenix.jink.utils.ThreadUtils;
import com.zendenix.jink.utils.Utils;
import com.zendenix.jink.model.Const;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link AbstractJinkFragment} subclass.
 * Use the {@link com.zendenix.jink.map.event.SearchPlaceFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SearchPlaceFragment extends AbstractJinkFragment implements TextView.OnEditorActionListener {

    /**
     * The zoom level used for every camera move that moveMapLocation makes.
     */
    public static final int MAP_DEFAULT_ZOOM = 17;

    /**
     *  callback object
     */
    private OnPlaceSelectedListener mCallback = null;

    /**
     * controls
     */
    private EditText mInputEditText = null;
    private ListView mResultListView = null;
    private View mInfoView = null;
    private View mInfoTitleTextView = null;
    private TextView mInfoNameTextView = null;
    private View mInfoProgressView = null;

    /**
     * Holds the places shown in mResultListView. It is replaced by parsed search results or
     * cleared when a search returns nothing.
     */
    private CreateEventPlaceAdapter mCreateEventPlaceAdapter = null;

    /**
     * selected place
     */
    private CreateEventPlace mCurrentSelectedPlace = null;

    /**
     * google map
     */
    private GoogleMap mGoogleMap = null;
    private MapView mMapView = null;
    /**
     * Set just before a camera move made by code. The next onCameraChange clears it instead of
     * searching, so each time it is set, only one camera change is skipped.
     */
    private boolean isSkipCameraMove = false;
    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment SearchPlaceFragment.
     */
    public static SearchPlaceFragment newInstance() {

        // No arguments are set here. A preselected place is passed through setCurrentSelectedPlace
        // before the view is created instead.
        return new SearchPlaceFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_search_place, container, false);

        // setup input edit text ...

        mInputEditText = (EditText)view.findViewById(R.id.search_place_edittext);
        // Editor actions only hide the keyboard; the searching itself is started by the text
        // watcher below.
        mInputEditText.setOnEditorActionListener(this);
        mInputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                // show list view
                mResultListView.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable editable) {

                String searchTerm = mInputEditText.getText().toString();
                // getBytes counts bytes in the platform's default charset (UTF-8 on Android), not
                // characters. "ab" is 2 bytes and searches, and so does a single character that
                // encodes to two or more bytes.
                if(searchTerm.getBytes().length >= 2) {

                    // setup search here ...
                    Utils.printLog("SearchPlace", "searching places with term " + searchTerm);
                    // A text search passes a null location with the term. onActivityCreated does
                    // the reverse, passing a location with a null term.
                    getDataHelper().backendSearchPlaces(null, searchTerm);
                }
            }
        });

        mInputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                // Losing focus hides the list, which is how both the clearFocus after a pick and
                // onBackPressed close it.
                mResultListView.setVisibility(focus ? View.VISIBLE : View.GONE);
            }
        });

        // list view ...

        mResultListView = (ListView)view.findViewById(R.id.search_place_result_listview);
        mResultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // isSkipCameraMove is set before the map moves so the resulting camera change
                // neither clears this pick nor searches the map center.
                mCurrentSelectedPlace = mCreateEventPlaceAdapter.getItem(i);
                // setup map location here ...
                isSkipCameraMove = true;
                moveMapLocation(mCurrentSelectedPlace.getCoordinate());

                // setup
                setupInfoNameTextView();
                setupInfoView();
                mResultListView.setVisibility(View.GONE);

                Utils.hideSoftKeyboard(mInputEditText);
                // Clearing focus also hides the list through the focus listener, in addition to
                // the explicit GONE above.
                mInputEditText.clearFocus();
            }
        });

        // prevent scroll conflict with map view ...

        mResultListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // Parent views are told not to intercept this touch so the gesture scrolls the
                // list. Returning false still lets the list handle the event itself.
                view.getParent().requestDisallowInterceptTouchEvent(true);
                Utils.hideSoftKeyboard(mInputEditText);
                return false;
            }
        });

        // info view ...

        mInfoView = view.findViewById(R.id.search_place_info_layout);
        mInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Nothing happens while no place is selected, which is the state in which the
                // panel shows progress instead of a name.
                if (mCurrentSelectedPlace != null) {
                    if(mCallback != null) {
                        mCallback.onPlaceSelected(mCurrentSelectedPlace);
                    }
                    // The listener is called before the pop, so the host receives the place while
                    // this fragment is still on the stack.
                    Navigator.fragment().pop();
                }
            }
        });

        mInfoTitleTextView = view.findViewById(R.id.search_place_info_title);
        mInfoNameTextView = (TextView)view.findViewById(R.id.search_place_info_name);
        mInfoProgressView = view.findViewById(R.id.search_place_info_progress_bar);
        // setup view ...

        setupInfoView();
        setupInfoNameTextView();

        // search places around the map center ...
        view.findViewById(R.id.search_place_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The center is only searched while nothing is selected, which matches the
                // progress state of the info panel.
                if(mCurrentSelectedPlace == null) {
                    LatLng centerLocation = mGoogleMap.getCameraPosition().target;
                    Utils.printLog("SearchPlace", "center location = " + centerLocation.toString());
                    ThreadUtils.addRunnable(new SearchPlaceRunnable(getActivity(), centerLocation, mHandler));
                }
            }
        });

        // setup adapter ...
        mCreateEventPlaceAdapter = new CreateEventPlaceAdapter(getActivity());
        mResultListView.setAdapter(mCreateEventPlaceAdapter);

        // setup google map here ...
        mMapView = (MapView)view.findViewById(R.id.search_place_map);
        // The MapView needs this onCreate call here, and onResume, onPause and onDestroy are
        // forwarded from this fragment's own lifecycle methods below.
        mMapView.onCreate(savedInstanceState);
        setUpMapIfNeeded();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // check for first setup ...

        if(mCurrentSelectedPlace != null) {
            // A place given through setCurrentSelectedPlace is centred without starting a center
            // search, and the list is filled by a location search for its coordinate.
            isSkipCameraMove = true;
            moveMapLocation(mCurrentSelectedPlace.getCoordinate());
            // setup list view
            getDataHelper().backendSearchPlaces(LocationUtils.convertLatLngToString(mCurrentSelectedPlace.getCoordinate()), null);
        } else {
            // Without a place, the map moves to the stored device location and the list is filled
            // by a search with neither a location nor a term.
            moveMapLocation(null);
            // setup list view
            getDataHelper().backendSearchPlaces(null, null);
        }
    }

    private void setupInfoView() {
        // With no selection only the progress view is shown; with a selection, the title and name
        // are shown instead.
        mInfoTitleTextView.setVisibility(mCurrentSelectedPlace == null ? View.GONE : View.VISIBLE);
        mInfoNameTextView.setVisibility(mCurrentSelectedPlace == null ? View.GONE : View.VISIBLE);
        mInfoProgressView.setVisibility(mCurrentSelectedPlace == null ? View.VISIBLE : View.GONE);
    }

    private void setupInfoNameTextView() {
        if(mCurrentSelectedPlace != null)
            mInfoNameTextView.setText(mCurrentSelectedPlace.getLocationName());
    }

    public void setCurrentSelectedPlace(CreateEventPlace currentSelectedPlace) {
        mCurrentSelectedPlace = currentSelectedPlace;
    }

    /**
     * Gets the map from the map view if not yet done and registers a camera change
     * listener that searches places around the new map center.
     */
    private void setUpMapIfNeeded() {

        // Called from onCreateView, moveMapLocation and onResume. The null check keeps the camera
        // listener from being registered more than once.
        if(mGoogleMap == null) {
            // getMap may return null. moveMapLocation and onResume then try again, and the camera
            // listener is registered once the map is available.
            mGoogleMap = mMapView.getMap();

            // the map may not be available yet
            if (mGoogleMap != null) {

                mGoogleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {
                        Utils.printLog("SearchPLace", "onCameraChange called");

                        if(checkActivity()) {
                            // A move made by code uses up the flag here. Any other move, such as a
                            // drag, clears the selection, shows progress and searches around the
                            // new center.
                            if(isSkipCameraMove) {
                                isSkipCameraMove = false;
                            } else {
                                mCurrentSelectedPlace = null;
                                setupInfoView();
                                LatLng centerLocation = mGoogleMap.getCameraPosition().target;
                                Utils.printLog("SearchPlace", "center location = " + centerLocation.toString());
                                ThreadUtils.addRunnable(new SearchPlaceRunnable(getActivity(), centerLocation, mHandler));
                            }
                        }
                    }
                });
            }
        }
    }

    // move map location ...
    private void moveMapLocation(LatLng destination) {

        // The map is fetched first if needed. If it is still null, this move is dropped, because
        // onResume only fetches the map and does not move it.
        setUpMapIfNeeded();
        if (mGoogleMap == null) {
            return;
        }

        // A null destination means the stored device location, converted to a string and then back
        // into a LatLng.
        LatLng location = destination == null ?
                LocationUtils.convertStringToLatLng(LocationUtils.convertLocationToString(Utils.getDataHelper().getLocation())) :
                destination;
        mGoogleMap.moveCamera(
                CameraUpdateFactory.newLatLngZoom(location, MAP_DEFAULT_ZOOM));
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

        boolean isHandled = false;

        // Search, next and IME_NULL (the hardware enter key) count as handled and only hide the
        // keyboard. Any other action is left to default handling.
        if(actionId == EditorInfo.IME_ACTION_SEARCH ||
                actionId == EditorInfo.IME_ACTION_NEXT ||
                actionId == EditorInfo.IME_NULL){

            isHandled = true;
            // hide soft keyboard
            Utils.hideSoftKeyboard(mInputEditText);
        }

        return isHandled;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // check for callback object ...

        try {
            // The host activity must implement the listener. Otherwise the cast fails and is
            // rethrown with a message naming the activity.
            mCallback = (OnPlaceSelectedListener)activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnPlaceSelectedListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
        setUpMapIfNeeded();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onDestroy() {

        // The map view is destroyed before the fragment's own onDestroy runs.
        mMapView.onDestroy();
        super.onDestroy();
    }

    // handle message function
    @Override
    public boolean handleMessage(Message message) {

        switch (message.what) {
            case Const.RUNNABLE_SEARCH_PLACE_COMPLETE:
                // The place found for the map center becomes the selection.
                // setCurrentSelectedPlace does not refresh any views, so the two setup calls
                // follow it.
                setCurrentSelectedPlace( (CreateEventPlace) message.obj);
                setupInfoNameTextView();
                setupInfoView();
                break;

            case Const.ON_PLACE_DATA_PARSE_COMPLETE:
                Utils.dismissProgressDialog();
                mCreateEventPlaceAdapter.notifyDataSetChanged();
                break;

            case Const.ACTION_SEARCH_PLACE_COMPLETE:
                // A null result or an empty array clears the list. Otherwise the array is parsed
                // on a queued runnable.
                if(message.obj != null) {
                    final JSONArray placeArray = (JSONArray)message.obj;
                    Utils.printLog("SearchPlace", "result size = " + placeArray.length());
                    if(placeArray.length() > 0) {
                        Runnable parseJSONRunnable = new Runnable() {
                            @Override
                            public void run() {
                                final ArrayList<CreateEventPlace> placeList = new ArrayList<CreateEventPlace>();
                                for(int i = 0; i< placeArray.length(); i++) {
                                    // Each entry needs name, location and a coordinate object with
                                    // lat and lng. An entry missing any of these throws, its stack
                                    // trace is printed and it is skipped, so the list can be
                                    // shorter than the array.
                                    try {
                                        JSONObject placeObject = placeArray.getJSONObject(i);
                                        CreateEventPlace place = new CreateEventPlace();
                                        place.setLocationName(placeObject.getString("name"));
                                        place.setAddress(placeObject.getString("location"));
                                        JSONObject coordinate = placeObject.getJSONObject("coordinate");
                                        place.setCoordinate(new LatLng(coordinate.getDouble("lat"),
                                                coordinate.getDouble("lng")));

                                        placeList.add(place);

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // The adapter gets the parsed list through mHandler, and the
                                // ON_PLACE_DATA_PARSE_COMPLETE message sent after it triggers
                                // notifyDataSetChanged.
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mCreateEventPlaceAdapter.setPlaceList(placeList);
                                        mHandler.sendEmptyMessage(Const.ON_PLACE_DATA_PARSE_COMPLETE);
                                    }
                                });
                            }
                        };
                        ThreadUtils.addRunnable(parseJSONRunnable);
                    } else {
                        mCreateEventPlaceAdapter.clearData();
                    }
                } else {
                    mCreateEventPlaceAdapter.clearData();
                }
                break;

            default:
                break;
        }
        // Returns false for every message, including the ones handled here.
        return false;
    }

    /**
     * Consumes the back press while the list is visible. Clearing focus hides the list through the
     * focus listener, so the next press returns false.
     */
    public boolean onBackPressed() {
        if(mResultListView.getVisibility() == View.VISIBLE) {
            mInputEditText.clearFocus();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Must be implemented by the host activity, which onAttach enforces with a cast.
     */
    public interface OnPlaceSelectedListener  {

        void onPlaceSelected(CreateEventPlace place);
    }
}
