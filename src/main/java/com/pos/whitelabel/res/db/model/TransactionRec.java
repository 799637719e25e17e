/*
 * Stores payment transaction rows in one SQLite table and shows them in an expandable list. The
 * query methods run a query on the inherited db handle and turn each cursor row into a new
 * TransactionRec through addTransactionRecData. createTransactionRecAdapter then wraps every
 * record into one group that holds a single child and hands the groups to the nested adapter. The
 * adapter draws header and detail rows, and its click listeners send location and refund requests
 * as Handler messages with Bundle data. getTransactionRecAdapter returns null until
 * createTransactionRecAdapter has run.
 */
package com.pos.whitelabel.res.db.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pos.whitelabel.company.R;
import com.pos.whitelabel.res.Index;
import com.pos.whitelabel.res.ToolsConstant;
import com.pos.whitelabel.res.db.ActiveRecord;
import com.pos.whitelabel.res.db.RecordNotFoundException;
import com.pos.whitelabel.res.util.Tools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One instance plays two roles: it is a single row with fields, load, save and delete, and it is
 * also a factory that queries many rows and builds the list adapter for them.
 */
public class TransactionRec extends ActiveRecord {

	// key of columns in database
	public static final String KEY_ROWID = "_id";
	/**
	 * These column names are shared by SQL_CREATE_TABLE, every query and the ContentValues keys in
	 * save(), so renaming one changes the stored schema as well.
	 */
	public static final String KEY_TERMINAL_ID = "terminal_id";
	public static final String KEY_TRANSACTION_ID = "transaction_id";
	public static final String KEY_TRANSACTION_DATE = "transaction_date";
	public static final String KEY_TRANSACTION_LATITUDE = "transaction_latitude";
	public static final String KEY_TRANSACTION_LONGITUDE = "transaction_longitude";
	public static final String KEY_TRANSACTION_AMOUNT = "transaction_amount";
	public static final String KEY_TAX_AMOUNT = "tax_amount";
	public static final String KEY_GRATUITY_AMOUNT = "gratuity_amount";
	public static final String KEY_TOTAL_AMOUNT = "total_amount";
	public static final String KEY_PAYMENT_TYPE = "payment_type";
	public static final String KEY_PAYMENT_METHOD = "payment_method";
	public static final String KEY_CARD_READER_SN = "card_reader_sn";
	public static final String KEY_CARD_NUMBER = "card_number";
	public static final String KEY_APPROVAL = "approval";
	public static final String KEY_STATUS = "status";

	// name of SQL table in database
	public static final String SQL_TABLE_NAME = "transaction_rec";

	/**
	 * Every column except _id is NOT NULL, so save() must have non-null Strings in all text
	 * fields; otherwise SQLite rejects the insert and db.insert returns -1.
	 */
	public static final String SQL_CREATE_TABLE = "CREATE TABLE " + SQL_TABLE_NAME + " (" + KEY_ROWID
			+ " integer primary key autoincrement, " + KEY_TERMINAL_ID + " text not null, " + KEY_TRANSACTION_ID + " text not null, "
			+ KEY_TRANSACTION_DATE + " long not null, " + KEY_TRANSACTION_LATITUDE + " double not null, " + KEY_TRANSACTION_LONGITUDE
			+ " double not null, " + KEY_TRANSACTION_AMOUNT + " integer not null, " + KEY_TAX_AMOUNT + " integer not null, " + KEY_GRATUITY_AMOUNT
			+ " integer not null, " + KEY_TOTAL_AMOUNT + " integer not null, " + KEY_PAYMENT_TYPE + " integer not null, " + KEY_PAYMENT_METHOD
			+ " text not null, " + KEY_CARD_READER_SN + " text not null, " + KEY_CARD_NUMBER + " text not null, " + KEY_APPROVAL + " text not null, "
			+ KEY_STATUS + " integer not null);";

	// order use to retrieve data from the model
	public static final String DEFAULT_SORT_ORDER = KEY_TRANSACTION_DATE + " DESC";

	// a list with the default select
	public static final String[] DEFAULT_SELECT_LIST = {KEY_ROWID, KEY_TERMINAL_ID, KEY_TRANSACTION_ID, KEY_TRANSACTION_DATE, KEY_TRANSACTION_LATITUDE,
		KEY_TRANSACTION_LONGITUDE, KEY_TRANSACTION_AMOUNT, KEY_TAX_AMOUNT, KEY_GRATUITY_AMOUNT, KEY_TOTAL_AMOUNT, KEY_PAYMENT_TYPE, KEY_PAYMENT_METHOD, KEY_CARD_READER_SN,
		KEY_CARD_NUMBER, KEY_APPROVAL, KEY_STATUS};

	// class members
	private int recordId;
	/**
	 * recordId 0 or less means the object has no row yet, and save() inserts; a positive value
	 * makes save() update the row with that _id.
	 */
	private String terminalId;
	private String transactionId;
	private long transactionDate;
	private double transactionLatitude;
	private double transactionLongitude;
	private int transactionAmount;
	private int taxAmount;
	private int gratuityAmount;
	private int totalAmount;
	private int paymentType;
	private String paymentMethod;
	private String cardReaderSN;
	private String cardNumber;
	private String approval;
	private int status;

	// context
	Context mContext; 

	/**
	 * These fields hold the output of the last prepareListData call; the adapter keeps a reference
	 * to the same group list.
	 */
	ArrayList<ExpandListGroup> mTransactionRecListItem;
	ArrayList<ExpandListChild> mTransactionRecListItemDetails;
	/**
	 * Stays null until createTransactionRecAdapter runs.
	 */
	TransactionRecAdapter mTransactionRecAdapter;

	/*
	 * Constructor
	 */
	public TransactionRec(Resources res, Context ctx) {
		// res goes to the superclass, and addTransactionRecData passes the same res and ctx on to
		// every record it builds.
		super(res);
		mContext = ctx;
	}

	/**
	 * Returns the open cursor, sorted newest first; the caller must close it, unlike the list
	 * methods below, which close their own cursors.
	 */
	@Override
	public Cursor findAll() {
		return db.query(SQL_TABLE_NAME, DEFAULT_SELECT_LIST, null, null, null, null, DEFAULT_SORT_ORDER);
	}

	@Override
	public void load(int id) throws RecordNotFoundException {
		// Looks up one row by _id, with the int id concatenated into the WHERE clause.
		Cursor result = db.query(true, SQL_TABLE_NAME, DEFAULT_SELECT_LIST, KEY_ROWID + "=" + id, null, null, null, null, null);
		try {
			// With no matching row this throws RecordNotFoundException, and the finally block
			// closes the cursor on both paths.
			if (result.getCount() > 0) {
				result.moveToFirst();
				setId(result.getInt(result.getColumnIndex(KEY_ROWID)));
				setTerminalId(result.getString(result.getColumnIndex(KEY_TERMINAL_ID)));
				setTransactionId(result.getString(result.getColumnIndex(KEY_TRANSACTION_ID)));
				setTransactionDate(result.getLong(result.getColumnIndex(KEY_TRANSACTION_DATE)));
				setTransactionLatitude(result.getDouble(result.getColumnIndex(KEY_TRANSACTION_LATITUDE)));
				setTransactionLongitude(result.getDouble(result.getColumnIndex(KEY_TRANSACTION_LONGITUDE)));
				setTransactionAmount(result.getInt(result.getColumnIndex(KEY_TRANSACTION_AMOUNT)));
				setTaxAmount(result.getInt(result.getColumnIndex(KEY_TAX_AMOUNT)));
				setGratuityAmount(result.getInt(result.getColumnIndex(KEY_GRATUITY_AMOUNT)));
				setTotalAmount(result.getInt(result.getColumnIndex(KEY_TOTAL_AMOUNT)));
				setPaymentType(result.getInt(result.getColumnIndex(KEY_PAYMENT_TYPE)));
				setPaymentMethod(result.getString(result.getColumnIndex(KEY_PAYMENT_METHOD)));
				setCardReaderSN(result.getString(result.getColumnIndex(KEY_CARD_READER_SN)));
				setCardNumber(result.getString(result.getColumnIndex(KEY_CARD_NUMBER)));
				setApproval(result.getString(result.getColumnIndex(KEY_APPROVAL)));
				setStatus(result.getInt(result.getColumnIndex(KEY_STATUS)));
			} else {
				throw new RecordNotFoundException();
			}
		} finally {
			result.close();
		}
	}
	
	/**
	 * Reads the cursor's current row without moving the cursor, so the caller must position it
	 * first; the new record carries no adapter or list state.
	 */
	public TransactionRec addTransactionRecData(Cursor result) {
		TransactionRec item = new TransactionRec(res, mContext);
		item.setId(result.getInt(result.getColumnIndex(KEY_ROWID)));
		item.setTerminalId(result.getString(result.getColumnIndex(KEY_TERMINAL_ID)));
		item.setTransactionId(result.getString(result.getColumnIndex(KEY_TRANSACTION_ID)));
		item.setTransactionDate(result.getLong(result.getColumnIndex(KEY_TRANSACTION_DATE)));
		item.setTransactionLatitude(result.getDouble(result.getColumnIndex(KEY_TRANSACTION_LATITUDE)));
		item.setTransactionLongitude(result.getDouble(result.getColumnIndex(KEY_TRANSACTION_LONGITUDE)));
		item.setTransactionAmount(result.getInt(result.getColumnIndex(KEY_TRANSACTION_AMOUNT)));
		item.setTaxAmount(result.getInt(result.getColumnIndex(KEY_TAX_AMOUNT)));
		item.setGratuityAmount(result.getInt(result.getColumnIndex(KEY_GRATUITY_AMOUNT)));
		item.setTotalAmount(result.getInt(result.getColumnIndex(KEY_TOTAL_AMOUNT)));
		item.setPaymentType(result.getInt(result.getColumnIndex(KEY_PAYMENT_TYPE)));
		item.setPaymentMethod(result.getString(result.getColumnIndex(KEY_PAYMENT_METHOD)));
		item.setCardReaderSN(result.getString(result.getColumnIndex(KEY_CARD_READER_SN)));
		item.setCardNumber(result.getString(result.getColumnIndex(KEY_CARD_NUMBER)));
		item.setApproval(result.getString(result.getColumnIndex(KEY_APPROVAL)));
		item.setStatus(result.getInt(result.getColumnIndex(KEY_STATUS)));
		return item;
	}
	
	/*
	 * Get All Transaction Records 
	 */
	public List<TransactionRec> getAllTransactionRec() throws RecordNotFoundException {
		List<TransactionRec> listTransactionRec = new ArrayList<TransactionRec>();
		// A null selection means no WHERE clause, so every row is returned, newest first.
		String selectQuery = null;
        Cursor result = db.query(SQL_TABLE_NAME, DEFAULT_SELECT_LIST, selectQuery, null, null, null, DEFAULT_SORT_ORDER);
		try	{
			// An empty table throws RecordNotFoundException instead of returning an empty list, so
			// callers must catch it to handle "no transactions".
			if (result.getCount() > 0) {
				result.moveToFirst();
				// The cursor is first placed by moveToFirst and then advanced from the second pass
				// on. With 3 rows, i=0 reads row 1, i=1 moves to row 2 and i=2 moves to row 3.
				for (int i=0; i < result.getCount(); i++) {
					if (i >= 1) {
						result.moveToNext();
					}
					TransactionRec item = addTransactionRecData(result);	
					listTransactionRec.add(item);
				}
			} else {
				throw new RecordNotFoundException();
			}
			return listTransactionRec;
		} finally {
			result.close();
		}
	}
	
	/*
	 * Get All Transaction Records by terminal id
	 */
	public List<TransactionRec> getAllTransactionRecByTerminal(String curTerminalId, long since, long to) throws RecordNotFoundException {
		// A since or to of 0 means that bound is open. For example, since=1000 with to=0 gives
		// "transaction_date > 1000", which is exclusive, while both set gives BETWEEN, which
		// includes both ends.
		List<TransactionRec> listTransactionRec = new ArrayList<TransactionRec>();
		String selectQuery = null;
		Cursor result = null;

		// With no terminal and both bounds 0, selectQuery stays null and every row is returned.
		if (curTerminalId == null) {
			if ((since != 0) && (to != 0))  {
				selectQuery = KEY_TRANSACTION_DATE+" BETWEEN "+since+" AND "+to;
			} else if ((since != 0) && (to == 0))  {
				selectQuery = KEY_TRANSACTION_DATE+" > "+since;
			} else if ((since == 0) && (to != 0))  {
				selectQuery = KEY_TRANSACTION_DATE+" < "+to;			
			}
	        result = db.query(SQL_TABLE_NAME, DEFAULT_SELECT_LIST, selectQuery, null, null, null, DEFAULT_SORT_ORDER);
		} else {
			// terminal id is bound as an argument
			String[] selectionArgs = new String[] {curTerminalId};
			// The terminal id is bound through "?" while the date bounds are inserted as long
			// literals, so selectionArgs always has exactly one entry to match the single
			// placeholder.
			if ((since != 0) && (to != 0))  {
				selectQuery = KEY_TERMINAL_ID + " = ? AND "+KEY_TRANSACTION_DATE+" BETWEEN "+since+" AND "+to;
			} else if ((since != 0) && (to == 0))  {
				selectQuery = KEY_TERMINAL_ID + " = ? AND "+KEY_TRANSACTION_DATE+" > "+since;
			} else if ((since == 0) && (to != 0))  {
				selectQuery = KEY_TERMINAL_ID + " = ? AND "+KEY_TRANSACTION_DATE+" < "+to;			
			} else {
				// No date bounds, so only the terminal filter applies.
				selectQuery = KEY_TERMINAL_ID + " = ?";
			}
	        result = db.query(SQL_TABLE_NAME, DEFAULT_SELECT_LIST, selectQuery, selectionArgs, null, null, DEFAULT_SORT_ORDER);
		}
		
		// Uses the same cursor walk as getAllTransactionRec, and throws when no row matches the
		// filter.
		try	{
			if (result.getCount() > 0) {
				result.moveToFirst();
				for (int i=0; i < result.getCount(); i++) {
					if (i >= 1) {
						result.moveToNext();
					}
					TransactionRec item = addTransactionRecData(result);	
					listTransactionRec.add(item);
				}
			} else {
				throw new RecordNotFoundException();
			}
			return listTransactionRec;
		} finally {
			result.close();
		}
	}
	
	/*
	 * Get the Transaction ID of the most recent record
	 */
	public String getLastTransactionRecId() throws RecordNotFoundException {
		// The "" default is never returned, because an empty result throws instead.
		String transactionIdRec = "";
		// Ordering by date DESC with limit 1 picks the transaction id of the newest row by
		// transaction_date, not by _id.
		String selectQuery = "SELECT "+KEY_TRANSACTION_ID+" from "+SQL_TABLE_NAME+" order by "+KEY_TRANSACTION_DATE+" DESC limit 1";
		Cursor result = db.rawQuery(selectQuery, null);
		
		try {
		    // A null cursor and an empty cursor both end in RecordNotFoundException.
		    if (result != null && result.moveToFirst()){
		    	transactionIdRec = result.getString(result.getColumnIndex(KEY_TRANSACTION_ID));
			} else {
		        throw new RecordNotFoundException();
		     }
		     return transactionIdRec;
		} finally {
			result.close();
		}
	}
	
	/**
	 * Reload object data from the database
	 * 
	 * @throws RecordNotFoundException 
	 */
	@Override
	public void reload() throws RecordNotFoundException {
		// Nothing happens for an unsaved object. If the row has gone, recordId is reset to 0
		// before rethrowing, so a later save() inserts a new row instead of updating a missing
		// one.
		if (recordId != 0)
			try {
				load(recordId);
			} catch (RecordNotFoundException e) {
				recordId = 0;
				throw e;
			}
	}
	
	/**
	 * Save object data into database
	 */
	@Override
	public long save() {

		long retval;
        // validate() as written returns true, so the insert or update path is the one taken.
        if (validate()) {

        	// Every field except recordId is written; _id is assigned by the autoincrement primary
        	// key.
        	ContentValues values = new ContentValues();
    		values.put(KEY_TERMINAL_ID, terminalId);
    		values.put(KEY_TRANSACTION_ID, transactionId);
    		values.put(KEY_TRANSACTION_DATE, transactionDate);
    		values.put(KEY_TRANSACTION_LATITUDE, transactionLatitude);
    		values.put(KEY_TRANSACTION_LONGITUDE, transactionLongitude);
    		values.put(KEY_TRANSACTION_AMOUNT, transactionAmount);
    		values.put(KEY_TAX_AMOUNT, taxAmount);
    		values.put(KEY_GRATUITY_AMOUNT, gratuityAmount);
    		values.put(KEY_TOTAL_AMOUNT, totalAmount);
    		values.put(KEY_PAYMENT_TYPE, paymentType);
    		values.put(KEY_PAYMENT_METHOD, paymentMethod);
    		values.put(KEY_CARD_READER_SN, cardReaderSN);
    		values.put(KEY_CARD_NUMBER, cardNumber);
    		values.put(KEY_APPROVAL, approval);
    		values.put(KEY_STATUS, status);
    		// db.insert returns the new row id, or -1 on failure. The id is stored only on
    		// success, so a second save() updates the same row: insert returns 42, recordId
    		// becomes 42, and the next save runs an update with _id=42.
    		if (recordId <= 0) {
    			retval =  db.insert(SQL_TABLE_NAME, null, values);
    			if (retval != -1) {
    				recordId = (int) retval;
    			}
    		} else {
    			// update returns the number of rows changed, not an id. retval therefore means a
    			// row id after an insert and a count after an update, and it is 0 when no row has
    			// this _id.
    			retval = db.update(SQL_TABLE_NAME, values, KEY_ROWID + "=" + recordId, null);
    		}
        } else {
        	retval = -1;
        }
		return retval;
	}

	/**
	 * Delete object data from database
	 */
	@Override
	public boolean delete() {
		// Matches on recordId. An unsaved object has 0, which matches no autoincrement id, so the
		// call returns false.
		return db.delete(SQL_TABLE_NAME, KEY_ROWID + "=" + recordId, null) > 0;
	}

	/**
	 * Not supported; always returns false
	 */
	@Override
	public boolean delete(long time) {
		return false;
	}
	
	
	/**
	 * Has an empty body, so calling it leaves all fields unchanged; load(int) is the method that
	 * reads a row.
	 */
	@Override
	public void load() throws RecordNotFoundException { 
	}
	
	/**
	 * Validate entity
	 */
	@Override
	public boolean validate() {
		// The superclass check runs, but its result does not change the true returned here.
		super.validate();
    	return true;
	}

	/**
	 * @param key 
	 * @return always 0
	 * @throws RecordNotFoundException 
	 */
	@Override
	public int searchId(String key) throws RecordNotFoundException {
		return 0;
	}
	
	/*
	 * Getter and Setter for class members: 
	 */	
	public int getId() {
		return recordId;
	}
	/**
	 * Setting 0 makes the next save() insert; a positive id makes it update that row.
	 */
	public void setId(int id) {
		this.recordId = id;
	}
	public String getTerminalId() {
		return terminalId;
	}
	public void setTerminalId(String data) {
		terminalId = data;
	}
	public String getTransactionId() {
		return transactionId;
	}
	public void setTransactionId(String data) {
		transactionId = data;
	}
	public long getTransactionDate() {
		return transactionDate;
	}
	/**
	 * getGroupView passes this value to new Date(long), and the list queries compare it against
	 * since and to, so it is a millisecond epoch time.
	 */
	public void setTransactionDate(long data) {
		transactionDate = data;
	}	
	public double getTransactionLatitude() {
		return transactionLatitude;
	}
	public void setTransactionLatitude(double data) {
		transactionLatitude = data;
	}
	public double getTransactionLongitude() {
		return transactionLongitude;
	}
	public void setTransactionLongitude(double data) {
		transactionLongitude = data;
	}
	public int getTransactionAmount() {
		return transactionAmount;
	}
	public void setTransactionAmount(int data) {
		transactionAmount = data;
	}
	public int getTaxAmount() {
		return taxAmount;
	}
	public void setTaxAmount(int data) {
		taxAmount = data;
	}
	public int getGratuityAmount() {
		return gratuityAmount;
	}
	public void setGratuityAmount(int data) {
		gratuityAmount = data;
	}
	public int getTotalAmount() {
		return totalAmount;
	}
	/**
	 * The total is stored on its own and not computed from the amount, tax and gratuity fields;
	 * the refund message sends this value.
	 */
	public void setTotalAmount(int data) {
		totalAmount = data;
	}
	public int getPaymentType() {
		return paymentType;
	}
	/**
	 * getChildView maps 0 to Cash, 1 to Swiped, 2 to Swiped with the reader serial and 3 to
	 * Manual; 0 also turns the total green in getGroupView.
	 */
	public void setPaymentType(int data) {
		paymentType = data;
	}
	public String getPaymentMethod() {
		return paymentMethod;
	}
	public void setPaymentMethod(String data) {
		paymentMethod = data;
	}
	
	public String getCardReaderSN() {
		return cardReaderSN;
	}
	public void setCardReaderSN(String data) {
		cardReaderSN = data;
	}		
	public String getCardNumber() {
		return cardNumber;
	}
	/**
	 * An empty string hides the card line. The adapter calls equals on this value, so it must not
	 * be null when the record is displayed.
	 */
	public void setCardNumber(String data) {
		cardNumber = data;
	}	
	public String getApproval() {
		return approval;
	}
	/**
	 * An empty string marks a declined transaction: the row shows DECLINED with a red header and
	 * no refund button. It must not be null when the record is displayed.
	 */
	public void setApproval(String data) {
		approval = data;
	}	
	public int getStatus() {
		return status;
	}
	/**
	 * The adapter shows 0 as Proceed, 1 as Refund Requested and 2 as Refunded.
	 */
	public void setStatus(int data) {
		status = data;
	}

	/*
	 * Create a public adapter of type: TransactionRecAdapter
	 */
	public TransactionRecAdapter createTransactionRecAdapter(Handler handler, List<TransactionRec> listTransactionRec) {
		// Each call rebuilds the lists from scratch and replaces the stored adapter. The new
		// adapter shares mTransactionRecListItem, so its addItem also changes that list.
		prepareListData(listTransactionRec);
		mTransactionRecAdapter = new TransactionRecAdapter(mContext, handler, mTransactionRecListItem);
		return mTransactionRecAdapter; 		
	}
	
	/*
	 * Prepare list data to be used by Adapter
	 */
	private void prepareListData(List<TransactionRec> listTransactionRec) {
		// An empty input list gives zero groups, and the adapter then shows nothing.
		mTransactionRecListItem = new ArrayList<ExpandListGroup>();
		mTransactionRecListItemDetails = new ArrayList<ExpandListChild>();
		
		for (int i = 0; i < listTransactionRec.size(); i++) {
			// Each record gets its own child list holding exactly one child, so 3 records give 3
			// groups of 1 child each. The list made on the line before the loop is replaced on the
			// first pass, and the field ends up holding the last group's list.
			mTransactionRecListItemDetails = new ArrayList<ExpandListChild>();
			// add Item
			ExpandListChild ec = new ExpandListChild();
			ec.setTransaction(listTransactionRec.get(i));
			mTransactionRecListItemDetails.add(ec);

			ExpandListGroup eg = new ExpandListGroup();
			eg.setTransaction(listTransactionRec.get(i));
			eg.setItems(mTransactionRecListItemDetails);
			mTransactionRecListItem.add(eg);
		}
	}

	public TransactionRecAdapter getTransactionRecAdapter() {
		return mTransactionRecAdapter;
	}
	
	/*
	 * Expand List view data element: a transaction record
	 */
	public class ExpandListChild {
	    /**
	     * A child wraps the same record as its group, so the detail row and the header row read
	     * the same object.
	     */
	    private TransactionRec transaction;
	    private String Tag;
	      
	    public TransactionRec getTransaction() {
	        return transaction;
	    }
	    public void setTransaction(TransactionRec transaction) {
	        this.transaction = transaction;
	    }
	    public String getTag() {
	        return Tag;
	    }
	    public void setTag(String Tag) {
	        this.Tag = Tag;
	    }
	}
	
	/**
	 * The group's record drives the header row, and Items drives the detail rows under it.
	 */
	public class ExpandListGroup {
	    private TransactionRec transaction;
	    private ArrayList<ExpandListChild> Items;
	    public TransactionRec getTransaction() {
	        return transaction;
	    }
	    public void setTransaction(TransactionRec transaction) {
	        this.transaction = transaction;
	    }
	    public ArrayList<ExpandListChild> getItems() {
	        return Items;
	    }
	    public void setItems(ArrayList<ExpandListChild> Items) {
	        this.Items = Items;
	    }
	}
	
	/*
	 * Expandable List View adapter based on BaseExpandableListAdapter
	 */
	public class TransactionRecAdapter extends BaseExpandableListAdapter {
		/**
		 * This is the same list object as the outer mTransactionRecListItem, not a copy.
		 */
		private ArrayList<ExpandListGroup> mGroups;
		/**
		 * Hides the outer mContext; it has the same value when the adapter is made by
		 * createTransactionRecAdapter.
		 */
		private Context mContext;
		/**
		 * Receives REQUEST_LOCATION and REQUEST_REFUND messages from the row click listeners.
		 */
		private Handler mHandler;
		 
	    public TransactionRecAdapter(Context context, Handler handler, ArrayList<ExpandListGroup> groups) {
	        mContext = context;
	        mHandler = handler;
	        mGroups = groups;
	    }
	    public void addItem(ExpandListChild item, ExpandListGroup group) {
	        // ExpandListGroup has no equals override here, so contains and indexOf match by
	        // reference. The group's Items must be non-null before the child is appended.
	        if (!mGroups.contains(group)) {
	            mGroups.add(group);
	        }
	        int index = mGroups.indexOf(group);
	        ArrayList<ExpandListChild> ch = mGroups.get(index).getItems();
	        ch.add(item);
	        mGroups.get(index).setItems(ch);
	    }
		 
	    /**
	     * Positions index straight into the lists, so an out-of-range position throws
	     * IndexOutOfBoundsException.
	     */
	    public Object getChild(int groupPosition, int childPosition) {
	        ArrayList<ExpandListChild> chList = mGroups.get(groupPosition).getItems();
	        return chList.get(childPosition);
	    }
		 
	    /**
	     * Ids are plain positions, which matches hasStableIds returning false.
	     */
	    public long getChildId(int groupPosition, int childPosition) {
	        return childPosition;
	    }
		 
	    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			// A new view is inflated only when there is no recycled one. That is why every block
			// below sets text and visibility on both branches; otherwise values from another row
			// would show.
			if (convertView == null) {
				LayoutInflater infalInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = infalInflater.inflate(R.layout.transaction_list_details_item, null);
			}
			final ExpandListChild child = (ExpandListChild) getChild(groupPosition, childPosition);
			// Held final so the click listeners below read this row's record.
			final TransactionRec transaction = child.getTransaction();
			
			// *** Display transaction geolocation
			final TextView transaction_geolocation = (TextView) convertView.findViewById(R.id.transaction_geolocation);
			// Both coordinates must be nonzero, so a point with latitude 0 and a nonzero longitude
			// is hidden as well.
			if ((transaction.getTransactionLatitude() != 0) && (transaction.getTransactionLongitude() != 0)) {
				String geolocation = String.valueOf(Tools.roundHalfUp(transaction.getTransactionLatitude(),4))+" ; "+String.valueOf(Tools.roundHalfUp(transaction.getTransactionLongitude(),4));
				transaction_geolocation.setText("Location: "+geolocation);
				// A reused row view may have had the line hidden.
				transaction_geolocation.setVisibility(View.VISIBLE);
				// The listener is replaced on every bind, so a reused view sends this row's data.
				// In the else branch the old listener stays, but the view is GONE and cannot be
				// clicked.
				transaction_geolocation.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)  {
						// Send a message to the handler to show the location
						Message m = mHandler.obtainMessage(Index.REQUEST_LOCATION);
	                    // These Bundle keys must match the ones the Handler reads for
	                    // REQUEST_LOCATION.
	                    Bundle b = new Bundle();
		                b.putInt("location_id", transaction.getId());
		                b.putString("location_trans_id", transaction.getTransactionId());
		                b.putDouble("location_latitude", transaction.getTransactionLatitude());
		               	b.putDouble("location_longitude", transaction.getTransactionLongitude());
	                    m.setData(b);
	                    m.sendToTarget();
					}
				});
				
			} else {
				transaction_geolocation.setVisibility(View.GONE);
			}
			
			// *** Display payment type
			final TextView payment_type = (TextView) convertView.findViewById(R.id.payment_type);
			// Any code other than 0 to 3 is shown as its number, so type 5 shows "5".
			if (transaction.getPaymentType() == 3) {
				payment_type.setText("Manual");
			} else if (transaction.getPaymentType() == 1) {
				payment_type.setText("Swiped");
			} else if (transaction.getPaymentType() == 2) {
				payment_type.setText("Swiped - "+transaction.getCardReaderSN());
			} else if (transaction.getPaymentType() == 0) {
				payment_type.setText("Cash");
			} else {
				payment_type.setText(String.valueOf(transaction.getPaymentType()));
			}	
			
			// *** Display card number
			final TextView transaction_card_number = (TextView) convertView.findViewById(R.id.transaction_card_number);
			// An empty card number hides the line; otherwise the text is the card number plus the
			// payment method name looked up through ToolsConstant.
			if (!transaction.getCardNumber().equals("")) {
				String type = transaction.getPaymentMethod();
				transaction_card_number.setText("Card # "+transaction.getCardNumber()+" - "+ToolsConstant.getPaymentMethodName(mContext, type));
				transaction_card_number.setVisibility(View.VISIBLE);
			} else {
				transaction_card_number.setVisibility(View.GONE);
			}
		
			// *** Display approval or indicate declined
			final TextView approval = (TextView) convertView.findViewById(R.id.approval);
			// An empty approval is the only condition that shows DECLINED.
			if (!transaction.getApproval().equals("")) {
				approval.setText("App # "+transaction.getApproval());
			} else  {
				approval.setText("DECLINED");		
			}
			
			// *** Display amounts
			final TextView amounts = (TextView) convertView.findViewById(R.id.amounts);
			// Only nonzero parts are added. With amount 1000, tax 0 and gratuity 200 the label is
			// "A: …" followed by " - G: …". With a zero amount and nonzero tax it starts with " -
			// T:".
			String amounts_lab = "";
			if (transaction.getTransactionAmount() != 0) {
				amounts_lab = amounts_lab+"A: "+Tools.getValueFormattedLabel(transaction.getTransactionAmount());
			}
			if (transaction.getTaxAmount() != 0) {
				amounts_lab = amounts_lab+" - T: "+Tools.getValueFormattedLabel(transaction.getTaxAmount());
			}
			if (transaction.getGratuityAmount() != 0) {
				amounts_lab = amounts_lab+" - G: "+Tools.getValueFormattedLabel(transaction.getGratuityAmount());
			}
			amounts.setText(amounts_lab);		

			// *** Display status
			String stat = "";
			final TextView status = (TextView) convertView.findViewById(R.id.status);
			// A status other than 0, 1 or 2 leaves the label empty.
			if (transaction.getStatus() == 0) {
				stat = "Proceed";
			} else if (transaction.getStatus() == 1) {
				stat = "Refund Requested";
			} else if (transaction.getStatus() == 2) {
				stat = "Refunded";
			}
			status.setText(stat);

			// *** Display Refund button
			final ImageView refund_btn = (ImageView) convertView.findViewById(R.id.refund_btn);
			// The refund button appears only for approved transactions.
			if (transaction.getApproval().equals("")) {
				refund_btn.setVisibility(View.GONE);
			} else {
				refund_btn.setVisibility(View.VISIBLE);
			}
			// The listener is set even when the button is hidden. It sends the total amount and
			// the current status, with keys the Handler must read for REQUEST_REFUND.
			refund_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)  {
					// Send a message to the handler to prompt refund
					Message m = mHandler.obtainMessage(Index.REQUEST_REFUND);
                    Bundle b = new Bundle();
	                b.putInt("refund_id", transaction.getId());
	                b.putString("refund_trans_id", transaction.getTransactionId());
	               	b.putInt("refund_amount", transaction.getTotalAmount());
	               	b.putInt("refund_status", transaction.getStatus());
                    m.setData(b);
                    m.sendToTarget();
				}
			});
			
			return convertView;
	    }
		 
	    public int getChildrenCount(int groupPosition) {
	        ArrayList<ExpandListChild> chList = mGroups.get(groupPosition).getItems();
	        return chList.size();
	    }
		 
	    public Object getGroup(int groupPosition) {
	        return mGroups.get(groupPosition);
	    }
		 
	    public int getGroupCount() {
	        return mGroups.size();
	    }
		 
	    public long getGroupId(int groupPosition) {
	        return groupPosition;
	    }
		 
	    /**
	     * The header shows the date, time, transaction id and colored total, and its background
	     * reflects approval and status.
	     */
	    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
	    	ExpandListGroup group = (ExpandListGroup) getGroup(groupPosition);
	    	TransactionRec transaction = group.getTransaction();
	    	
	        if (convertView == null) {
	            LayoutInflater infalInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            convertView = infalInflater.inflate(R.layout.transaction_list_item, null);
	        }
	        
	        // *** Display background color of the transaction group item
    		// if there is no approval, show red background color
    		// if status 0 show blue background
    		// if refund was requested or done, show yellow background color
    		if (!transaction.getApproval().equals("")) {
    			// An approved record whose status is not 0, 1 or 2 sets no color, so a recycled
    			// view keeps its earlier background.
    			if (transaction.getStatus() == 0) {
    				convertView.setBackgroundColor(mContext.getResources().getColor(R.color.blue_overlay_light));    				
    			} else if (transaction.getStatus() == 1) {
    				convertView.setBackgroundColor(mContext.getResources().getColor(R.color.yellow_overlay_light));
    			} else if (transaction.getStatus() == 2) {
    				convertView.setBackgroundColor(mContext.getResources().getColor(R.color.yellow_overlay_light));
    			}
    		} else  {
    			convertView.setBackgroundColor(mContext.getResources().getColor(R.color.red_overlay_light));    		
    		}    		
	        
	        // *** Display transaction date and time
    		Date d = new Date(transaction.getTransactionDate());
	        // Locale.US fixes the AM/PM text and digits, and hh is the 12-hour clock, so 14:05
	        // shows as "02:05 PM" and the date as "MM/dd/yyyy" in the device time zone.
	        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.US);
    	    String transTime = sdf.format(d);
    	    sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
    	    String transDate = sdf.format(d);    	    
    	    final TextView transaction_date_label = (TextView) convertView.findViewById(R.id.transaction_date);
    	    transaction_date_label.setText(transDate);
    	    final TextView transaction_time_label = (TextView) convertView.findViewById(R.id.transaction_time);
    	    transaction_time_label.setText(transTime);
    	    
    		// *** Display transaction id
    	    final TextView transaction_id = (TextView) convertView.findViewById(R.id.transaction_id);
    	    transaction_id.setText(transaction.getTransactionId());

    		// *** Display total amount set color of text
    	    final TextView total_amount = (TextView) convertView.findViewById(R.id.total_amount);	     
    	    total_amount.setText(Tools.getValueFormattedLabel(transaction.getTotalAmount()));
    		// If payment type is cash or transaction has approval then show green
    		if ((transaction.getPaymentType() == 0) || (!transaction.getApproval().equals(""))) {
    			// Green means cash or approved; red means a non-cash payment without approval.
    			total_amount.setTextColor(mContext.getResources().getColor(R.color.holo_green_dark));
    		} else {
    		// If payment type is not cash and transaction has no approval then show red
    			total_amount.setTextColor(mContext.getResources().getColor(R.color.holo_red_dark));
    		}
    		
    		return convertView;
	    }
		 
	    /**
	     * Ids are positions, and prepareListData rebuilds the groups, so the ids are not stable.
	     */
	    public boolean hasStableIds() {
	        return false;
	    }
		 
	    /**
	     * Returning true lets every detail row be selected.
	     */
	    public boolean isChildSelectable(int groupPosition, int childPosition) {
	        return true;
	    }	 
	}
}
