package com.garlalia.openhouse;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Search screen with a collapsible filter panel above a grid of properties. mInvisiblePropertyList
 * holds matching rows not yet shown, and they move into the adapter in batches as the grid
 * scrolls.
 */
public class SearchViewFragment extends Fragment {
	private String mSearchString;
	private HouseAdapter mHouseAdapter;
	private List<Property> mInvisiblePropertyList;
	private GetPropertiesTask mGetPropertiesTask;
	
	private int mSearchMinimumPrice = 0;
	/**
	 * 1,000,000 is the top of the price slider and means no upper limit, so updateSearchListings
	 * leaves out the upper price clause at this value.
	 */
	private int mSearchMaximumPrice = 1000000;
	private int mSearchBeds = 1;
	private int mSearchBaths = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    final MainActivity ma = (MainActivity)getActivity();
	    //standard navigation mode
	    ma.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	    mHouseAdapter = new HouseAdapter(ma);
	    mInvisiblePropertyList = new ArrayList<Property>();
   }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View rootView = inflater.inflate(R.layout.search_view_fragment, container, false);
	    Typeface myTypeface = TypeFaceProvider.getTypeFace(getActivity(), "OpenSans-Regular");
	    
	    //set all OpenSans-Regular textviews
        TextView textView = (TextView) rootView.findViewById(R.id.minPriceStatic);
        textView.setTypeface(myTypeface);
        textView = (TextView) rootView.findViewById(R.id.maxPriceStatic);
        textView.setTypeface(myTypeface);
        textView = (TextView) rootView.findViewById(R.id.bedsStatic);
        textView.setTypeface(myTypeface);
        textView = (TextView) rootView.findViewById(R.id.bathsStatic);
        textView.setTypeface(myTypeface);
        TextView minPriceText = (TextView) rootView.findViewById(R.id.minPriceText);
        TextView maxPriceText = (TextView) rootView.findViewById(R.id.maxPriceText);
        minPriceText.setTypeface(myTypeface);
        maxPriceText.setTypeface(myTypeface);
        
    	//add seekbar listeners to dynamically display amounts, update listings upon completion of touch
        SeekBar minPriceBar = (SeekBar) rootView.findViewById(R.id.minPriceSeek);
        minPriceBar.setOnSeekBarChangeListener(new SearchSeekBarListener(minPriceText, true));
        SeekBar maxPriceBar = (SeekBar) rootView.findViewById(R.id.maxPriceSeek);
        maxPriceBar.setOnSeekBarChangeListener(new SearchSeekBarListener(maxPriceText, false));
	    
	    //add radiobutton listeners for beds and baths updates
	    RadioGroup bedsSelect = (RadioGroup) rootView.findViewById(R.id.bedsRadioGroup);
	    bedsSelect.setOnCheckedChangeListener(new SearchRadioButtonListener());
	    RadioGroup bathsSelect = (RadioGroup) rootView.findViewById(R.id.bathsRadioGroup);
	    bathsSelect.setOnCheckedChangeListener(new SearchRadioButtonListener());
	    
	    //add editText listener for submission
	    EditText editText = (EditText) rootView.findViewById(R.id.searchTextField);
	    editText.setTypeface(myTypeface);
	    editText.setOnEditorActionListener(new CustomOnEditorActionListener());
	    
	    //set button and bar drag touchlisteners
	    View.OnTouchListener dragListener = new SearchDragTouchListener();
	    View view = rootView.findViewById(R.id.collapseBar);
	    view.setOnTouchListener(dragListener);
	    view = rootView.findViewById(R.id.collapseButton);
	    view.setOnTouchListener(dragListener);
	   
        //Create a new thread to run the task
	    
	    //Go get the data
	    mGetPropertiesTask = new GetPropertiesTask();
	    mGetPropertiesTask.execute();
	    
	    //add adapter and click/scroll listeners.
	    GridView grid = (GridView) rootView.findViewById(R.id.searchGridView);
	    grid.setAdapter(mHouseAdapter);
	    grid.setOnScrollListener(new CustomScrollListener());
        grid.setOnItemClickListener(new HousesGridClickListener(getActivity(), mHouseAdapter));
        
        //set empty view
        TextView emptyTextView = (TextView) rootView.findViewById(R.id.searchEmpty);
        emptyTextView.setTypeface(myTypeface);
        grid.setEmptyView(emptyTextView);
	    
	    return rootView;
	}
		
	//update searchlistings based on mSearchString, filters.
	private void updateSearchListings() {
		// A search replaces the initial load, so a load still running must not overwrite it.
		mGetPropertiesTask.cancel(false);
		//prepare raw SQL query for SugarORM
		String query = "SELECT * from Property WHERE";
		// Every optional clause ends in AND and the beds and baths clause is always added, so the
		// WHERE never ends dangling.
		List<String> args = new ArrayList<String>();
		
		//search price range
		if(mSearchMinimumPrice>0) {
			query += " price >= " + mSearchMinimumPrice + " AND";
		}
		if(mSearchMaximumPrice<1000000) {
			query += " price <= " + mSearchMaximumPrice + " AND";
		}
		
		//search beds
		query += " numbedrooms >= " + mSearchBeds + " AND numbathrooms >= " + mSearchBaths;
		
		//search full text string if it exists, passed as bound arguments
		if(mSearchString!=null && !mSearchString.equals("")) {
			// User text reaches the query only through these four placeholders, so args must hold
			// exactly one pattern for each.
			query += " AND (streetaddress LIKE ? OR cityname LIKE ? OR zipcode LIKE ? OR mlsid LIKE ?)";
			String pattern = "%" + mSearchString + "%";
			for(int i = 0; i < 4; i++)
				args.add(pattern);
		}
		
		//add order by
		if(MainActivity.mOrder!=null)
			query += " ORDER BY " + MainActivity.mOrder + " ASC";
		else //order by distance from the default location
			query += " ORDER BY ((36.864762 - latitude) * (36.864762 - latitude) + (-76.169606 - longitude) * (-76.169606 - longitude) * 0.64008608289444) ASC";
		
		//actually run the query
		mInvisiblePropertyList = Property.findWithQuery(Property.class, query, args.toArray(new String[args.size()]));
	    // Only the first 10 matches go to the grid, and the rest wait in mInvisiblePropertyList
	    // for CustomScrollListener. A new list replaces the old one, so earlier results are
	    // dropped.
	    mHouseAdapter.properties = new ArrayList<Property>(10);
	    //keep track for scroll load 10 at a time
	    for(int i = 0; i < 10; i++) {
	    	if(mInvisiblePropertyList.size() == 0)
	    		break;
	    	mHouseAdapter.properties.add(mInvisiblePropertyList.remove(0));
	    }
		//update adapter with new database
		mHouseAdapter.notifyDataSetChanged();
	}
	
	//store search text, clear focus, send keyboard down
	private void clearEditTextFocus() {
		// This runs before every filter change and search, so mSearchString matches the field when
		// the query is built. The summary shows the quoted text only when it is not empty.
		EditText editText = (EditText) getActivity().findViewById(R.id.searchTextField);
		String editString = editText.getText().toString();
		if(editString!=null) {
			mSearchString = editString;
			if(!mSearchString.equals(""))
				((TextView) getActivity().findViewById(R.id.smallSearchBedsBaths)).setText(mSearchBeds + "+ BED " + mSearchBaths + "+ BATH, \"" + mSearchString + "\"");
			else
				((TextView) getActivity().findViewById(R.id.smallSearchBedsBaths)).setText(mSearchBeds + "+ BED " + mSearchBaths + "+ BATH");
		}
		editText.clearFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	//drags the search panel between its expanded and collapsed heights
	private class SearchDragTouchListener implements View.OnTouchListener {
		/**
		 * TOLERANCE is a fraction of maxDelta. A release that moved less than 1% of the travel
		 * counts as a tap and toggles the panel.
		 */
		final float TOLERANCE = 0.01f;
		int maxDelta = 0;
		View bigSearch;
		View smallSearch;
		View collapseButton;
		int initialTouch;
		int bigHeight = 0;
		int smallHeight = 0;
		boolean isMinimized;
		boolean overscroll;
		
		private SearchDragTouchListener() {
			isMinimized = false;
			overscroll = false;
		}
			
		public boolean onTouch(View view, MotionEvent event) {
		    if(smallSearch == null)
		    	smallSearch = getActivity().findViewById(R.id.smallSearch);
		    if(bigSearch == null)
		    	bigSearch = getActivity().findViewById(R.id.bigSearch);
		    if(collapseButton == null)
		    	collapseButton = getActivity().findViewById(R.id.collapseButton);
		    // Heights are read on the first touch, after layout has measured the views, and 0
		    // means not yet measured. maxDelta is the full travel between the two heights.
		    if(bigHeight == 0)
		    	bigHeight = bigSearch.getMeasuredHeight();
		    if(smallHeight == 0)
		    	smallHeight = smallSearch.getMeasuredHeight();
		    if(maxDelta == 0)
		    	maxDelta = bigHeight - smallHeight;
		    final int Y = (int) event.getRawY();
		    int delta;
		    int newHeight;
		    switch (event.getAction() & MotionEvent.ACTION_MASK) {
		    case MotionEvent.ACTION_DOWN:
		    	initialTouch = Y;
				overscroll = false;
				break;
			case MotionEvent.ACTION_UP:
				// overscroll is set when a move hit either limit. The panel has already snapped,
				// so the release does nothing more.
				if(!overscroll) {
					if(isMinimized)
						delta = (int)(event.getRawY() - initialTouch);
					else
						delta = (int)(initialTouch - event.getRawY());
					// percent is the fraction of the travel moved toward the other state.
					float percent = ((float) delta) / maxDelta;
					
					//if minimized and percent below tolerance, expand
					if(isMinimized && percent<TOLERANCE) {
						// setRotation and setAlpha need API 11. Older devices still get the height
						// change, without the fade or rotation.
						if(Build.VERSION.SDK_INT>10) {
							collapseButton.setRotation(0);
					    	smallSearch.setAlpha(0);
							bigSearch.setAlpha(1);
						}
						
						bigSearch.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, bigHeight));
						bigSearch.invalidate();
						isMinimized = false;
					}
					//if not yet minimized and percent below tolerance, minimize
					else if(!isMinimized && percent<TOLERANCE) {
						if(Build.VERSION.SDK_INT>10) {
							collapseButton.setRotation(180);
							smallSearch.setAlpha(1);
					    	bigSearch.setAlpha(0);
						}
						
						bigSearch.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, smallHeight));
						bigSearch.invalidate();
						isMinimized = true;
					}
					//if expanded and dragged at most halfway, or minimized and dragged past halfway, expand
					else if(!isMinimized && percent<=0.5 || (isMinimized && percent>0.5)) {
						if(Build.VERSION.SDK_INT>10) {
							collapseButton.setRotation(0);
							smallSearch.setAlpha(0);
							bigSearch.setAlpha(1);
						}
						
						bigSearch.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, bigHeight));
						bigSearch.invalidate();
						isMinimized = false;
					}
					//if minimized and dragged at most halfway, or expanded and dragged past halfway, minimize
					else if(isMinimized && percent<=0.5 || !isMinimized && percent>0.5) {
						if(Build.VERSION.SDK_INT>10) {
							collapseButton.setRotation(180);
							smallSearch.setAlpha(1);
					    	bigSearch.setAlpha(0);
						}
						
						bigSearch.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, smallHeight));
						bigSearch.invalidate();
						isMinimized = true;
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				//if animation currently minimized
				if(isMinimized) {
					delta = (int)(event.getRawY() - initialTouch);
					newHeight = smallHeight + delta;
				} 
				//if animation is currently maximized
				else {
					delta = (int)(initialTouch - event.getRawY());
					newHeight = bigHeight - delta;
				}
				
				// Dragging past either height snaps to that end state, sets isMinimized to match
				// it and marks the gesture as overscroll.
				if(newHeight>bigHeight) {
					if(Build.VERSION.SDK_INT>10) {
						collapseButton.setRotation(0);
				    	smallSearch.setAlpha(0);
						bigSearch.setAlpha(1);
					}
						
					bigSearch.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, bigHeight));
					bigSearch.invalidate();
					isMinimized = false;
					overscroll = true;
					break;
				}
				if(newHeight<smallHeight) { 
					if(Build.VERSION.SDK_INT>10) {
						collapseButton.setRotation(180);
						smallSearch.setAlpha(1);
				    	bigSearch.setAlpha(0);
					}
						
					bigSearch.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, smallHeight));
					bigSearch.invalidate();
					isMinimized = true;
					overscroll = true;
					break;
				}
				// Example: bigHeight 400 and smallHeight 100 give maxDelta 300. Dragging an
				// expanded panel up 90 px gives percent 0.3, big alpha 0.4 and a 54 degree button.
				// At 210 px percent is 0.7 and small alpha is 0.4. The first half fades the
				// current panel out and the second half fades the other in.
				float percent = ((float) delta)/maxDelta; 
				float halfPercent;
				
				//if currently expanded and not yet past the 50% threshold, fade out big search
				if(!isMinimized && percent <= 0.5) {
					halfPercent = percent * 2;
					if(Build.VERSION.SDK_INT>10) {
						bigSearch.setAlpha(1-halfPercent);
						smallSearch.setAlpha(0);
					}
				} 
				//if currently minimized and not yet past the 50% threshold, fade out small search
				else if(isMinimized && percent <= 0.5) {
					halfPercent = percent * 2;
					if(Build.VERSION.SDK_INT>10) {
						smallSearch.setAlpha(1-halfPercent);
						bigSearch.setAlpha(0);
					}
				}
				//if currently expanded and past the 50% threshold, fade in small search
				else if(!isMinimized && percent > 0.5) {
					halfPercent = (percent - 0.5f) * 2;
					if(Build.VERSION.SDK_INT>10) {
						smallSearch.setAlpha(halfPercent);
						bigSearch.setAlpha(0);
					}
				}
				//if currently minimized and past the 50% threshold, fade in big search
				else if(isMinimized && percent > 0.5) {
					halfPercent = (percent - 0.5f) * 2;
					if(Build.VERSION.SDK_INT>10) {
						bigSearch.setAlpha(halfPercent);
					smallSearch.setAlpha(0);
					}
				}
				
				if(isMinimized) {
					if(Build.VERSION.SDK_INT>10)
						collapseButton.setRotation(180-180*percent);
					bigSearch.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, smallHeight+delta));
				}
				else {
					if(Build.VERSION.SDK_INT>10)
						collapseButton.setRotation(180*percent);
					bigSearch.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, bigHeight-delta));
				}
				bigSearch.invalidate();
				break;
		    }
		    // Returning true consumes every event, including ACTION_DOWN, which the view must
		    // accept to receive the later MOVE and UP.
		    return true;
		}
				
	}
	
	private class CustomScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
		
		/**
		 * When the last visible item is within two of the end, up to four more rows move from the
		 * hidden list into the adapter. Nothing happens once that list is empty.
		 */
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			//if the visible items are near the end of the loaded items, load more items if they exist. no feedback atm if user attempts to load more and has hit end of database
			if(mInvisiblePropertyList.size() >0 && firstVisibleItem + visibleItemCount >= totalItemCount - 2) {
				//load more and notify adapter
				for(int i = 0; i < 4; i++) {
					if(mInvisiblePropertyList.size() == 0)
						break;
					mHouseAdapter.properties.add(mInvisiblePropertyList.remove(0));
				}
				mHouseAdapter.notifyDataSetChanged();
			}
		}
		
	}
	
	//receive updates to radiobuttons
	private class SearchRadioButtonListener implements RadioGroup.OnCheckedChangeListener  {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// This runs first so mSearchString is set from the field before the equals check
			// below, which would throw on null.
			clearEditTextFocus();
			switch(checkedId) {
				case R.id.bedsRadio1:
					mSearchBeds = 1;
					break;
				case R.id.bedsRadio2:
					mSearchBeds = 2;
					break;
				case R.id.bedsRadio3:
					mSearchBeds = 3;
					break;
				case R.id.bathsRadio1:
					mSearchBaths = 1;
					break;
				case R.id.bathsRadio2:
					mSearchBaths = 2;
					break;
				case R.id.bathsRadio3:
					mSearchBaths = 3;
					break;
				default:
					break;
			}
			
			if(!mSearchString.equals(""))
				((TextView) getActivity().findViewById(R.id.smallSearchBedsBaths)).setText(mSearchBeds + "+ BED " + mSearchBaths + "+ BATH, \"" + mSearchString + "\"");
			else
				((TextView) getActivity().findViewById(R.id.smallSearchBedsBaths)).setText(mSearchBeds + "+ BED " + mSearchBaths + "+ BATH");
			updateSearchListings();
		}
		
	}
	
	private class SearchSeekBarListener implements SeekBar.OnSeekBarChangeListener {
		
		private final TextView mTextView;
		private final boolean mIsMinimum;
		private final DecimalFormat mDecimalFormat;
		
		public SearchSeekBarListener(TextView tv, boolean isMin) {
			super();
			mTextView = tv;
			mIsMinimum = isMin;
			mDecimalFormat = new DecimalFormat("$###,###,###");
		}
		
		/**
		 * While dragging, this only updates the label. The price fields and the query change in
		 * onStopTrackingTouch.
		 */
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Each slider step is 25,000, so progress 40 reaches the 1,000,000 cap.
			int val = progress*25000;
			//prevent cross-overs
			if(mIsMinimum && val>=mSearchMaximumPrice) {
				// The minimum stays one step below the maximum, and the maximum one step above the
				// minimum. Example: with max 500,000, dragging min to 500,000 sets progress 19 and
				// shows 475,000. setProgress calls this listener again with the clamped value,
				// which passes the check.
				seekBar.setProgress(mSearchMaximumPrice/25000 - 1);
				val = mSearchMaximumPrice - 25000;
			} else if(!mIsMinimum && val<=mSearchMinimumPrice) {
				seekBar.setProgress(mSearchMinimumPrice/25000 + 1);
				val = mSearchMinimumPrice + 25000;
			}
			//update current values
			if(!mIsMinimum && val == 1000000)
				mTextView.setText(mDecimalFormat.format(val) + "+");
			else
				mTextView.setText(mDecimalFormat.format(val));
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			clearEditTextFocus();
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Values are committed on release. A maximum at the cap shows as "min+" in the
			// summary.
			int val = seekBar.getProgress()*25000;
			if(mIsMinimum)
				mSearchMinimumPrice = val;
			else
				mSearchMaximumPrice = val;
			
			if(mSearchMaximumPrice==1000000)
				((TextView) getActivity().findViewById(R.id.smallSearchPriceRange)).setText(mDecimalFormat.format(mSearchMinimumPrice) + "+");
			else
				((TextView) getActivity().findViewById(R.id.smallSearchPriceRange)).setText(mDecimalFormat.format(mSearchMinimumPrice) + " - " + mDecimalFormat.format(mSearchMaximumPrice));

			updateSearchListings();
		}
		
	}
	
	private class CustomOnEditorActionListener implements TextView.OnEditorActionListener {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		    boolean handled = false;
            //search
		    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		    	// Only the keyboard Search action runs a query. Returning false for other actions
		    	// leaves them to the default handling.
		    	clearEditTextFocus();
		    	updateSearchListings();
                handled = true;
            }
		    return handled;
		}
		
	}
	
	/**
	 * Initial load: the first 10 rows are read in the background and go to the adapter on the UI
	 * thread. Then the full ordered result becomes the hidden list.
	 */
	private class GetPropertiesTask extends AsyncTask<Void, Integer, List<Property>> {

       	/**
       	 * Ordering by the squared weighted distance gives the same order as the true distance, so
       	 * SQL needs no square root.
       	 */
       	protected List<Property> doInBackground(Void... params) {
       		//prepare raw SQL query for SugarORM
       		String query = "SELECT * from Property";
			
			//add order by
			if(MainActivity.mOrder!=null)
				query += " ORDER BY " + MainActivity.mOrder + " ASC";
			else //order by distance from the default location
				query += " ORDER BY ((36.864762 - latitude) * (36.864762 - latitude) + (-76.169606 - longitude) * (-76.169606 - longitude) * 0.64008608289444) ASC";
			//limit 10
       		query += " LIMIT 10";
	    	return Property.findWithQuery(Property.class, query);
	    }
       	
       	//update adapter with new database
       	protected void onPostExecute(List<Property> firstRows) {
	    	mHouseAdapter.properties = firstRows;
	    	mHouseAdapter.notifyDataSetChanged();
	    	
	    	//prepare raw SQL query for SugarORM
	    	String query = "SELECT * from Property";
			
			//add order by
			if(MainActivity.mOrder!=null)
				query += " ORDER BY " + MainActivity.mOrder + " ASC";
			else //order by distance from the default location
				query += " ORDER BY ((36.864762 - latitude) * (36.864762 - latitude) + (-76.169606 - longitude) * (-76.169606 - longitude) * 0.64008608289444) ASC";
			
			mInvisiblePropertyList = Property.findWithQuery(Property.class, query);
			// This drops as many rows as the adapter already holds, because the full query returns
			// those same rows first when the ordering is unchanged.
			for(int i = 0; i < mHouseAdapter.properties.size(); i++)
				mInvisiblePropertyList.remove(0);
		}
	}
}
