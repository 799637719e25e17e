/*
 * Builds the text of receipts for a fixed-width printer as lists of strings, most of them padded
 * to NB_DIGIT_PER_LINE characters, and turns a finished string into printer bytes. The constructor
 * reads four header and four footer lines from AppPreferences, then sets the width (which rebuilds
 * EMPTY_LINE), the blank-line counts and the separator symbol. Each create* method that takes a
 * Transaction stores it in mTransaction and then appends lines in a fixed order: headers, labelled
 * lines from printableLine, and footers. The printable* helpers read mTransaction, so they only
 * work after such a call. getValueFormatted and the resize* methods are standalone string helpers
 * for amounts.
 */
package com.pos.whitelabel.data;

import android.content.Context;
import android.util.Log;

import com.elvero.lib.Transaction;
import com.pos.whitelabel.device.cardreader.util.PocketPos;
import com.pos.whitelabel.res.ToolsConstant;
import com.pos.whitelabel.res.util.AppPreferences;
import com.pos.whitelabel.res.util.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class Printer {
	/**
	 * Set by createReceiptCash, createReceiptAskForTips and createReceiptProcessingResult, and
	 * read by every printable* helper that shows transaction data; it stays null until one of
	 * those calls runs.
	 */
	Context mContext;
	Transaction mTransaction;
	
	/**
	 * Line width in characters. Change it through setLineMaxSize so EMPTY_LINE is rebuilt;
	 * assigning the field directly leaves EMPTY_LINE at the old width.
	 */
	public int NB_DIGIT_PER_LINE = 0;
	/**
	 * Number of blank lines added before the headers and after the footers, to feed paper around
	 * the text.
	 */
	public int NB_LINE_START = 0;
	public int NB_LINE_END = 0;
		
	/**
	 * Header lines read once in the constructor; null or empty ones are skipped when a receipt is
	 * built.
	 */
	private String headLineReceipt1 = "";
	private String headLineReceipt2 = "";
	private String headLineReceipt3 = "";
	private String headLineReceipt4 = "";
	
	private String footLineReceipt1 = "";
	private String footLineReceipt2 = "";
	private String footLineReceipt3 = "";
	private String footLineReceipt4 = "";
	
	/**
	 * Only read and replaced through getMessagesToPrint and setMessagesToPrint.
	 */
	private Vector<String> messagesToPrint = new Vector<String>();
	
	/**
	 * A run of NB_DIGIT_PER_LINE spaces, rebuilt by setLineMaxSize, so a blank line has the same
	 * width as a printed one.
	 */
	public String EMPTY_LINE = "";
	
	String mCurrencySymbol = "";
	
	/**
	 * Repeated by the ask* methods to draw the blank line that is filled in by hand.
	 */
	String mSeparatorSymbol = "";
		
	public Printer(Context ctx, int nbDigitPerLine, int nbLineStart, int nbLineEnd, String separatorSymbol)
	{
		this.mContext = ctx;
		
		headLineReceipt1 = AppPreferences.getHeadReceipt1(mContext);
		headLineReceipt2 = AppPreferences.getHeadReceipt2(mContext);
		headLineReceipt3 = AppPreferences.getHeadReceipt3(mContext);
		headLineReceipt4 = AppPreferences.getHeadReceipt4(mContext);
		
		footLineReceipt1 = AppPreferences.getFootReceipt1(mContext);
		footLineReceipt2 = AppPreferences.getFootReceipt2(mContext);
		footLineReceipt3 = AppPreferences.getFootReceipt3(mContext);
		footLineReceipt4 = AppPreferences.getFootReceipt4(mContext);
	
		// This must run before any builder uses EMPTY_LINE; until then EMPTY_LINE is the empty
		// string.
		setLineMaxSize(nbDigitPerLine);
		
		NB_LINE_START = nbLineStart;
		NB_LINE_END = nbLineEnd;	
		
		mSeparatorSymbol = separatorSymbol;
	}
	
	public void setCurrencySymbol(String currencySymbol)
	{
		mCurrencySymbol = currencySymbol;
	}	
		
	//return the String as it would be printed on the receipt
	public List<String> addHeadersToReceipt(List<String> toBeReturned)
	{
		for(int i = 0; i < NB_LINE_START; i++)
		{
			toBeReturned.add(EMPTY_LINE);
		}
		if(headLineReceipt1 != null && !headLineReceipt1.equals(""))
		{
			toBeReturned.add(printableHeadLine(1));
		}
		if(headLineReceipt2 != null && !headLineReceipt2.equals(""))
		{
			toBeReturned.add(printableHeadLine(2));
		}
		if(headLineReceipt3 != null && !headLineReceipt3.equals(""))
		{
			toBeReturned.add(printableHeadLine(3));
		}
		if(headLineReceipt4 != null && !headLineReceipt4.equals(""))
		{
			toBeReturned.add(printableHeadLine(4));
		}
		
		toBeReturned.add(EMPTY_LINE);
		
		return toBeReturned;
	}
	
	//return the String as it would be printed on the receipt
	public List<String> addFootersToReceipt(List<String> toBeReturned)
	{
		toBeReturned.add(EMPTY_LINE);
		if(footLineReceipt1 != null && !footLineReceipt1.equals(""))
		{
			toBeReturned.add(printableFootLine(1));
		}
		if(footLineReceipt2 != null && !footLineReceipt2.equals(""))
		{
			toBeReturned.add(printableFootLine(2));
		}
		if(footLineReceipt3 != null && !footLineReceipt3.equals(""))
		{
			toBeReturned.add(printableFootLine(3));
		}
		if(footLineReceipt4 != null && !footLineReceipt4.equals(""))
		{
			toBeReturned.add(printableFootLine(4));
		}
		
		for(int i = 0; i < NB_LINE_END; i++)
		{
			toBeReturned.add(EMPTY_LINE);
		}
		
		return toBeReturned;
	}
	
	/**
	 * Pads with spaces on both sides, and the odd space goes to the right. With width 32,
	 * "Welcome" (7) gives difference 25, so 12 spaces before and 13 after, for 32 characters. A
	 * line longer than the width makes the difference negative, no loop runs, and the line comes
	 * back unchanged.
	 */
	public String centerInLine(String line)
	{
		int i;		
		String newLine = "";
		
		int lineLength = line.length();
		
		int difference = NB_DIGIT_PER_LINE - lineLength;
		
		int nbDigitBefore = difference/2;
		int nbDigitAfter = difference - nbDigitBefore;
		
		for(i = 0; i < nbDigitBefore; i++)
		{
			newLine += " ";
		}
		
		newLine += line;
		
		for(i = 0; i < nbDigitAfter; i++)
		{
			newLine += " ";
		}
		
		return newLine;
	}
	
	/**
	 * Gives the same top feed as addHeadersToReceipt, but with no header lines; the welcome
	 * receipt uses it.
	 */
	private List<String> addStartLine(List<String> toBeReturned)
	{
		for(int i = 0; i < NB_LINE_START; i++)
		{
			toBeReturned.add(EMPTY_LINE);
		}
		
		return toBeReturned;
	}
	
	private List<String> addEndLine(List<String> toBeReturned)
	{
		for(int i = 0; i < NB_LINE_END; i++)
		{
			toBeReturned.add(EMPTY_LINE);
		}
		
		return toBeReturned;
	}
	
	////////////////////////////////////SPECIFIC INFO FOR CREATING RECEIPT////////////////////////////////////////////
	
	public List<String> createWelcomeReceipt(String driverName)
	{
		List<String> messageToPrint = new ArrayList<String>();
		
		
		
		return welcomeReceipt(messageToPrint, driverName);
	}
	
	private List<String> welcomeReceipt(List<String> toBeReturned, String driverName)
	{
		addStartLine(toBeReturned);
		
		toBeReturned.add(centerInLine("Welcome"));
		
		toBeReturned.add(printableDriverName(driverName));
		
		addEndLine(toBeReturned);
		
		return toBeReturned;
	}
	
	/**
	 * Sets the shared transaction before building, since every helper the cash layout calls reads
	 * mTransaction.
	 */
	public List<String> createReceiptCash(Transaction trip)
	{
		mTransaction = trip;
		
		List<String> messageToPrint = new ArrayList<String>();
		
		
		
		return cashReceipt(messageToPrint);
	}
	
	/**
	 * Cash layout: headers, date, time, transaction id, cart, extra and total, then footers. It
	 * has no card or tip line.
	 */
	private List<String> cashReceipt(List<String> toBeReturned)
	{		
		toBeReturned = addHeadersToReceipt(toBeReturned);
		
		toBeReturned.add(printableDate(mTransaction.getTransactionDate()));
		toBeReturned.add(printableTime(mTransaction.getTransactionDate()));
		
		toBeReturned.add(printableTransactionId());
		
		toBeReturned.add(printableCart());
		toBeReturned.add(printableTax());
		toBeReturned.add(printableTotal());
		
		toBeReturned = addFootersToReceipt(toBeReturned);
		
		return toBeReturned;
	}
	
	/**
	 * Unlike the cash receipt, it shows no transaction id and no tip amount. Blank TIP and TOT
	 * lines, the masked card and a signature line are added so the customer can write them in.
	 */
	public List<String> createReceiptAskForTips(Transaction trip)
	{
		mTransaction = trip;
		
		List<String> messageToPrint = new ArrayList<String>();
		
		
		
		return askForTipsReceipt(messageToPrint);
	}
	
	private List<String> askForTipsReceipt(List<String> toBeReturned)
	{
		toBeReturned = addHeadersToReceipt(toBeReturned);
		
		toBeReturned.add(printableDate(mTransaction.getTransactionDate()));
		toBeReturned.add(printableTime(mTransaction.getTransactionDate()));
		
		toBeReturned.add(printableCart());
		toBeReturned.add(printableTax());
		toBeReturned.add(printableTotal());
		
		toBeReturned.add(askTip());
		toBeReturned.add(askTotal());
		
		toBeReturned.add(printableCryptedCreditCard());

		toBeReturned.add(EMPTY_LINE);
		
		toBeReturned.add(askSignature());
		
		toBeReturned = addFootersToReceipt(toBeReturned);
		
		return toBeReturned;
	}
	
	public List<String> createReceiptProcessingResult(Transaction trip, String userName)
	{
		mTransaction = trip;
		
		List<String> messageToPrint = new ArrayList<String>();
		
		
		
		return tripProcessingReceipt(messageToPrint);
	}
	
	/**
	 * Adds TIP before TOTAL, then a two-line centred status with the masked card.
	 */
	private List<String> tripProcessingReceipt(List<String> toBeReturned)
	{
		toBeReturned = addHeadersToReceipt(toBeReturned);
		
		toBeReturned.add(printableDate(mTransaction.getTransactionDate()));
		toBeReturned.add(printableTime(mTransaction.getTransactionDate()));
		
		toBeReturned.add(printableTransactionId());
		
		toBeReturned.add(printableCart());
		toBeReturned.add(printableTax());
		toBeReturned.add(printableTip());
		toBeReturned.add(printableTotal());
		
		toBeReturned.add(EMPTY_LINE);
		
		
		// An empty approval code is treated as declined; only the approved branch prints the AP#
		// line.
		if(mTransaction.getApproval().equals(""))
		{
			toBeReturned.add(centerInLine("TRANSACTION"));
			toBeReturned.add(centerInLine("DECLINED"));
			toBeReturned.add(printableCryptedCreditCard());
		}
		else
		{
			toBeReturned.add(centerInLine("TRANSACTION"));
			toBeReturned.add(centerInLine("APPROVED"));
			toBeReturned.add(printableCryptedCreditCard());
			toBeReturned.add(printableApproval());
		}
		
		toBeReturned = addFootersToReceipt(toBeReturned);
		
		return toBeReturned;
	}
	
	
	/////////////////////////////////PRINT CONTENT HELPERS/////////////////////////////
	
	public List<String> printUserNameToReceipt(List<String> toBeReturned, String message)
	{
		if(message.length() <= NB_DIGIT_PER_LINE)
		{
			toBeReturned.add(centerInLine(message));
		}
		else if(message.length() <= NB_DIGIT_PER_LINE * 2)
		{
			toBeReturned.add(message.substring(0, NB_DIGIT_PER_LINE));
			
			toBeReturned.add(message.substring(NB_DIGIT_PER_LINE, message.length()));
		}
		else
		{
			toBeReturned.add(message.substring(0, NB_DIGIT_PER_LINE));
			
			toBeReturned.add(message.substring(NB_DIGIT_PER_LINE, NB_DIGIT_PER_LINE * 2));
			
			toBeReturned.add(message.substring(NB_DIGIT_PER_LINE * 2, message.length()));	
		}
		
		
		return toBeReturned;
	}
	
	/**
	 * Numbers other than 1 to 4 leave the text empty, so the result is a line of spaces.
	 * Truncating first keeps centerInLine from getting a negative difference.
	 */
	private String printableHeadLine(int line)
	{
		String toBeReturned = "";
		
		if(line == 1)
		{
			toBeReturned = headLineReceipt1;	
		}
		else if(line == 2)
		{
			toBeReturned = headLineReceipt2;	
		}
		else if(line == 3)
		{
			toBeReturned = headLineReceipt3;	
		}
		else if(line == 4)
		{
			toBeReturned = headLineReceipt4;	
		}
		
		if(toBeReturned.length() > NB_DIGIT_PER_LINE)
		{
			toBeReturned = toBeReturned.substring(0, NB_DIGIT_PER_LINE);
		}
		
		return centerInLine(toBeReturned);
	}
	
	/**
	 * Same selection, truncation and centring as printableHeadLine, applied to the footer fields.
	 */
	private String printableFootLine(int line)
	{
		String toBeReturned = "";
		
		if(line == 1)
		{
			toBeReturned = footLineReceipt1;	
		}
		else if(line == 2)
		{
			toBeReturned = footLineReceipt2;	
		}
		else if(line == 3)
		{
			toBeReturned = footLineReceipt3;	
		}
		else if(line == 4)
		{
			toBeReturned = footLineReceipt4;	
		}
		
		if(toBeReturned.length() > NB_DIGIT_PER_LINE)
		{
			toBeReturned = toBeReturned.substring(0, NB_DIGIT_PER_LINE);
		}
		
		return centerInLine(toBeReturned);
	}
	
	/**
	 * Left-aligned rather than centred: null becomes empty, shorter names are padded with spaces
	 * to the width, and longer names are cut to it.
	 */
	private String printableDriverName(String driverName)
	{
		String toBeReturned = "";
		
		if(driverName != null) toBeReturned = driverName;
		
		if(toBeReturned.length() <= NB_DIGIT_PER_LINE)
		{
			while(toBeReturned.length() < NB_DIGIT_PER_LINE)
			{
				toBeReturned += " ";
			}
		}
		else
		{
			toBeReturned = toBeReturned.substring(0, NB_DIGIT_PER_LINE);
		}
		
		return toBeReturned;
	}
	
	/**
	 * A timestamp of 0 is replaced by the current time, so a transaction without a date still
	 * prints one.
	 */
	private String printableDate(long milli)
	{		
		String toBeReturned, value;
		
		toBeReturned = "DATE:";
		
		value = ToolsConstant.parseDateUS((milli == 0? System.currentTimeMillis() : milli));		
		
		return printableLine(toBeReturned, value);
	}
	
	/**
	 * Prints the combined date and time as one left-aligned line, padded or cut to the width like
	 * printableDriverName, with the same 0-means-now rule.
	 */
	private String printableDateAndTime(long milli)
	{
		String toBeReturned = ToolsConstant.parseDateAndTimeUS((milli == 0? System.currentTimeMillis() : milli));
		
		if(toBeReturned.length() <= NB_DIGIT_PER_LINE)
		{
			while(toBeReturned.length() < NB_DIGIT_PER_LINE)
			{
				toBeReturned += " ";
			}
		}
		else
		{
			toBeReturned = toBeReturned.substring(0, NB_DIGIT_PER_LINE);
		}
		
		return toBeReturned;
	}
	
	private String printableTime(long milli)
	{		
		String toBeReturned, value;
		
		toBeReturned = "TIME:";
		
		value = ToolsConstant.parseTimeUS((milli == 0? System.currentTimeMillis() : milli));
		
		return printableLine(toBeReturned, value);
	}
	
	/**
	 * Shows only the last four characters after "XX": "123456789" prints as "XX6789". Numbers
	 * shorter than four are shown whole after "XX", and an empty number prints "Unknown".
	 */
	private String printableCryptedCreditCard()
	{		
		String toBeReturned, value;
		
		toBeReturned = "CARD:";
		
		if(mTransaction.getCardNumber().equals(""))
		{
			value = "Unknown";
		}
		else
		{
			String creditCard = mTransaction.getCardNumber();
			
			if(creditCard.length() >= 4)
			{
				value = "XX" + creditCard.substring(creditCard.length() - 4, creditCard.length());
			}
			else
			{
				value = "XX" + creditCard;
			}
		}
		
		return printableLine(toBeReturned, value);
	}
	
	private String printableCart()
	{		
		String toBeReturned, value;
		
		toBeReturned = "CART:";
		
		value = Tools.getValueFormattedLabel(mTransaction.getTransactionAmount());
		
		return printableLine(toBeReturned, value);
	}
	
	/**
	 * The "EXTRA:" label prints the transaction's tax amount.
	 */
	private String printableTax()
	{
		String toBeReturned, value;
		
		toBeReturned = "EXTRA:";
		
		value = Tools.getValueFormattedLabel(mTransaction.getTaxAmount());
		
		return printableLine(toBeReturned, value);
	}
	
	private String printableTip()
	{
		String toBeReturned, value;
		
		toBeReturned = "TIP:";
		
		value = Tools.getValueFormattedLabel(mTransaction.getGratuityAmount());
		
		return printableLine(toBeReturned, value);
	}
	
	private String printableTransactionId()
	{
		String toBeReturned, value;
		
		toBeReturned = "TRANS ID:";
		
		// Appending "" converts the id to text whatever its type, so printableLine can measure its
		// length.
		value = mTransaction.getTransactionId() + "";
		
		return printableLine(toBeReturned, value);
	}
	
	private String printableApproval()
	{
		String toBeReturned, value;
		
		toBeReturned = "AP#:";
		
		value = mTransaction.getApproval();
		
		return printableLine(toBeReturned, value);
	}
	
	private String printableTotal()
	{
		String toBeReturned, value;
		
		toBeReturned = "TOTAL:";
		
		value = Tools.getValueFormattedLabel(mTransaction.getTotalAmount());
		
		return printableLine(toBeReturned, value);
	}
	
	/**
	 * Puts the label on the left and the value on the right, with spaces between. With width 32,
	 * "TOTAL:" (6) and "12.50" (5) get 21 spaces, for 32 characters. When they don't fit, the
	 * label is cut to width minus value length and the result is cut to the width: with width 20,
	 * "TRANS ID:" and a 15-character value give "TRANS" plus the value.
	 */
	private String printableLine(String toBeReturned, String value)
	{
		int margin = 0;
		
		if(toBeReturned.length() + value.length() <= NB_DIGIT_PER_LINE)
		{
			margin = NB_DIGIT_PER_LINE - toBeReturned.length() - value.length();
			for(int i = 0; i < margin; i++)
			{
				toBeReturned += " ";
			}
			
			toBeReturned += value;
		}
		else
		{
			margin = NB_DIGIT_PER_LINE - value.length();
			// A value longer than the width makes margin negative, so substring throws; the catch
			// then returns the label alone, with no value.
			try
			{
				toBeReturned = toBeReturned.substring(0, margin);
				toBeReturned += value;
				toBeReturned = toBeReturned.substring(0, NB_DIGIT_PER_LINE);
			}
			catch(Exception e)
			{
				
			}
		}
		
		return toBeReturned;
	}
	
	
	
	/**
	 * Formats an amount. "RUB" truncates to an int with the symbol after. For other currencies the
	 * symbol goes before the number for "DOL" and after it otherwise, and only when showCurrency
	 * is set. Types 1, 4 and 5 format the same way, as do 2 and 3; type 6 gives whole numbers; any
	 * other type gives "".
	 */
	public static String getValueFormatted(double value, int valueType, String currency, String currencySymbol, boolean showCurrency, boolean complete)
	{
		String valueFormatted = "";
		
		if(valueType == 1)
		{
			if(currency.equals("RUB"))
			{
				int valueInt = (int) value;
				
				if(showCurrency)
				{
					valueFormatted = valueInt + " " + currencySymbol;
				}
				else
				{
					valueFormatted = valueInt + "";
				}
			}
			else
			{
				// In complete mode, values from 0 to 100 get leading zeros up to three integer
				// digits, and one zero is added if the text is short: 5.5 becomes "005.5", then
				// "005.50"; 100.5 becomes "100.50"; 12.25 stays "012.25". Negative values are not
				// padded.
				if(complete)
				{
					if(value >= 0 && value < 10) valueFormatted = "00" + String.valueOf(value);
					else if(value >= 10 && value < 100) valueFormatted = "0" + String.valueOf(value);
					else valueFormatted = String.valueOf(value);
					
					if(valueFormatted.length() <= 5)
					{
						valueFormatted += "0";
					}
				}
				else
				{
					// In the other mode, a single decimal digit gets a trailing zero: 3.5 gives
					// "3.5", where the dot is second to last, so it becomes "3.50".
					valueFormatted = String.valueOf(value);
					int length = valueFormatted.length();
					int ind = valueFormatted.indexOf(".");
					
					if(ind != -1)
					{
						//pas de 0 dans les centaine
						if(ind == length - 1) valueFormatted += "00";
						else if(ind == length - 2) valueFormatted += "0";
					}
					else
					{
						valueFormatted += ".00";
					}
				}
				
				if(currency.equals("DOL"))
				{
					if(showCurrency)
					{
						valueFormatted = currencySymbol + " " + valueFormatted;
					}
				}
				else
				{
					if(showCurrency)
					{
						valueFormatted = valueFormatted + " " + currencySymbol;
					}
				}
			}
		}
		else if(valueType == 2)
		{
			if(currency.equals("RUB"))
			{
				int valueInt = (int) value;
				
				if(showCurrency)
				{
					valueFormatted = valueInt + " " + currencySymbol;
				}
				else
				{
					valueFormatted = valueInt + "";
				}
			}
			else
			{
				// Two-digit variant of the complete mode: 5.5 becomes "05.5" and then, at length
				// 4, "05.50".
				if(complete)
				{
					if(value >= 0 && value < 10) valueFormatted = "0" + String.valueOf(value);
					else valueFormatted = String.valueOf(value);
					
					if(valueFormatted.length() <= 4)
					{
						valueFormatted += "0";
					}
				}
				else
				{
					valueFormatted = String.valueOf(value);
					
					int length = valueFormatted.length();
					int ind = valueFormatted.indexOf(".");
					
					if(ind != -1)
					{
						//pas de 0 dans les centaine
						if(ind == length - 1) valueFormatted += "00";
						else if(ind == length - 2) valueFormatted += "0";
					}
					else
					{
						valueFormatted += ".00";
					}
				}
				
				if(currency.equals("DOL"))
				{
					if(showCurrency)
					{
						valueFormatted = currencySymbol + " " + valueFormatted;
					}
				}
				else
				{
					if(showCurrency)
					{
						valueFormatted = valueFormatted + " " + currencySymbol;
					}
				}
			}
		}
		else if(valueType == 3)
		{
			if(currency.equals("RUB"))
			{
				int valueInt = (int) value;
				
				if(showCurrency)
				{
					valueFormatted = valueInt + " " + currencySymbol;
				}
				else
				{
					valueFormatted = valueInt + "";
				}
			}
			else
			{
				if(complete)
				{
					if(value >= 0 && value < 10) valueFormatted = "0" + String.valueOf(value);
					else valueFormatted = String.valueOf(value);
							
					if(valueFormatted.length() <= 4)
					{
						valueFormatted += "0";
					}
				}
				else
				{
					valueFormatted = String.valueOf(value);
					
					int length = valueFormatted.length();
					int ind = valueFormatted.indexOf(".");
					
					if(ind != -1)
					{
						//pas de 0 dans les centaines
						if(ind == length - 1) valueFormatted += "00";
						else if(ind == length - 2) valueFormatted += "0";
					}
					else
					{
						valueFormatted += ".00";
					}
				}
				
				if(currency.equals("DOL"))
				{
					if(showCurrency)
					{
						valueFormatted = currencySymbol + " " + valueFormatted;
					}
				}
				else
				{
					if(showCurrency)
					{
						valueFormatted = valueFormatted + " " + currencySymbol;
					}
				}
			}
		}
		//VALEUR ENTIERE
		else if(valueType == 6)
		{
			if(currency.equals("RUB"))
			{
				int valueInt = (int) value;
				
				valueFormatted = valueInt + " " + currencySymbol;
			}
			else if(currency.equals("DOL"))
			{
				int valueInt = (int) value;
				
				valueFormatted = currencySymbol + " " + valueInt;
			}
			else
			{
				if(showCurrency)
				{
					int valueInt = (int) value;
					valueFormatted = valueInt + " " + currencySymbol;
				}
			}
		}
		else if(valueType == 4)
		{
			if(currency.equals("RUB"))
			{
				int valueInt = (int) value;
				
				if(showCurrency)
				{
					valueFormatted = valueInt + " " + currencySymbol;
				}
				else
				{
					valueFormatted = valueInt + "";
				}
			}
			else
			{
				if(complete)
				{
					if(value >= 0 && value < 10) valueFormatted = "00" + String.valueOf(value);
					else if(value >= 10 && value < 100) valueFormatted = "0" + String.valueOf(value);
					else valueFormatted = String.valueOf(value);

					if(valueFormatted.length() <= 5)
					{
						valueFormatted += "0";
					}
				}
				else
				{
					valueFormatted = String.valueOf(value);
					
					int length = valueFormatted.length();
					int ind = valueFormatted.indexOf(".");
					
					if(ind != -1)
					{
						if(ind == length - 1) valueFormatted += "00";
						else if(ind == length - 2) valueFormatted += "0";
					}
					else
					{
						valueFormatted += ".00";
					}
				}
				
				if(currency.equals("DOL"))
				{
					if(showCurrency)
					{
						valueFormatted = currencySymbol + " " + valueFormatted;
					}
				}
				else
				{
					if(showCurrency)
					{
						valueFormatted = valueFormatted + " " + currencySymbol;
					}
				}
			}
		}
		else if(valueType == 5)
		{
			if(currency.equals("RUB"))
			{
				int valueInt = (int) value;
				
				if(showCurrency)
				{
					valueFormatted = valueInt + " " + currencySymbol;
				}
				else
				{
					valueFormatted = valueInt + "";
				}
			}
			else
			{
				if(complete)
				{
					if(value >= 0 && value < 10) valueFormatted = "00" + String.valueOf(value);
					else if(value >= 10 && value < 100) valueFormatted = "0" + String.valueOf(value);
					else valueFormatted = String.valueOf(value);
					
					if(valueFormatted.length() <= 5)
					{
						valueFormatted += "0";
					}
				}
				else
				{
					valueFormatted = String.valueOf(value);
					int length = valueFormatted.length();
					int ind = valueFormatted.indexOf(".");
					
					if(ind != -1)
					{
						if(ind == length - 1) valueFormatted += "00";
						else if(ind == length - 2) valueFormatted += "0";
					}
					else
					{
						valueFormatted += ".00";
					}
				}
				
				if(currency.equals("DOL"))
				{
					if(showCurrency)
					{
						valueFormatted = currencySymbol + " " + valueFormatted;
					}
				}
				else
				{
					if(showCurrency)
					{
						valueFormatted = valueFormatted + " " + currencySymbol;
					}
				}
			}
		}

		return valueFormatted;
	}
	
	/**
	 * Keeps the caller's Vector itself, so later changes made through either reference are seen by
	 * both.
	 */
	public void setMessagesToPrint(Vector<String> messagesToPrint)
	{
		this.messagesToPrint = messagesToPrint;
	}
	
	public Vector<String> getMessagesToPrint()
	{
		return messagesToPrint;
	}
	
	
	/**
	 * Removes the dot and parses the digits: "12.34" gives 1234. A string without a dot makes
	 * substring(0, -1) throw, and a non-numeric string or one too large for an int makes parseInt
	 * throw. Neither is caught here.
	 */
	public int resizeGetIntFromDouble(String chaineRetouch)
	{
		int index = chaineRetouch.indexOf(".");
		
		String integerPart = chaineRetouch.substring(0, index);
		
		String decimalPart = chaineRetouch.substring(chaineRetouch.indexOf(".") + 1, chaineRetouch.length());
		
		return Integer.parseInt(integerPart + decimalPart);
	}
	
	/**
	 * Normalises decimals to two digits and gives a one-digit integer part a leading zero: "5.5"
	 * becomes "05.50" and "12.345" becomes "12.34". An integer part of three or more digits leaves
	 * the input unchanged ("123.4"), and input without a dot throws inside the try, so it is also
	 * returned unchanged.
	 */
	public String resizeStringDouble(String chaineRetouchFrom)
	{
		String decimalPart, integerPart;
		String chaineRetouch = "";
		
		try
		{
			chaineRetouch = chaineRetouchFrom + "";
			
			decimalPart = chaineRetouch.substring(chaineRetouch.indexOf(".") + 1, chaineRetouch.length());
			
			if(decimalPart.length() == 1)
			{
				decimalPart += "0";
			}
			
			// keep only two decimals
			if(decimalPart.length() > 2)
			{
				decimalPart = decimalPart.substring(0, 2);
			}
			
			integerPart = chaineRetouch.substring(0, chaineRetouch.indexOf("."));
			
			if(integerPart.length() == 1)
			{
				chaineRetouch = "0" + integerPart + "." + decimalPart;
			}
			if(integerPart.length() == 2)
			{
				chaineRetouch = integerPart + "." + decimalPart;
			}
		}
        catch(Exception e){}	

		return chaineRetouch;
	}
	
	/**
	 * Same digit joining as resizeGetIntFromDouble ("3.05" gives 305), but any failure, such as a
	 * missing dot or non-numeric text, returns 0.
	 */
	public int resizeDoubleGetInt(String chaineRetouch)
	{
		String integerPart, decimalPart;
		int finalInt = 0;
		
		try
		{
			integerPart = chaineRetouch.substring(0, chaineRetouch.indexOf("."));
			decimalPart = chaineRetouch.substring(chaineRetouch.indexOf(".") + 1, chaineRetouch.length());
			finalInt = Integer.parseInt(integerPart + decimalPart);
		}
        catch(Exception e){}
        
        return finalInt;
	}
	
	public List<String> addMessageToReceipt(List<String> toBeReturned, String message, boolean split)
	{
		int i;
		
		if(split)
		{
			// Wraps on single spaces and centres every line. split2 keeps only pieces followed by
			// a separator, so one is added for the last word.
			String[] messageSplitted = Tools.split2(message + " ", " ");
			
			// Holds the line being filled; it is flushed, centred, when the next word does not fit
			// or the line reaches the width.
			String toPrint = "";
			
			for(i = 0; i < messageSplitted.length; i++)
			{
				if(toPrint.length() < NB_DIGIT_PER_LINE)
				{
					// A word longer than the width gets a line of its own.
					if(toPrint.length() == 0 || toPrint.length() + messageSplitted[i].length() <= NB_DIGIT_PER_LINE)
					{
						toPrint += messageSplitted[i];
						
						if(toPrint.length() < NB_DIGIT_PER_LINE) toPrint += " ";
					}
					else
					{
						toBeReturned.add(centerInLine(toPrint));
						
						toPrint = "";
						
						// Stepping i back makes the loop retry the same word on the now empty
						// line. With width 10 and the words "hello", "big" and "world", the loop
						// builds "hello big " (10 characters), flushes it on "world" and then
						// starts the next line with "world ".
						i--;
					}
				}
				else
				{
					// The line is full: it is printed and the word goes to the next line.
					toBeReturned.add(centerInLine(toPrint));
					
					toPrint = "";
					
					i--;
				}
			}
			
			// add the last, partially filled line
			if(toPrint.length() > 0)
			{
				toBeReturned.add(centerInLine(toPrint));
			}
			
			return toBeReturned;
		}
		else
		{
			// Without wrapping, lines are cut at fixed positions, even inside words. Only a
			// message that fits on one line is centred; the last chunk keeps all the remaining
			// characters, so a message longer than four widths prints a final line wider than the
			// rest.
			if(message.length() <= NB_DIGIT_PER_LINE)
			{
				toBeReturned.add(centerInLine(message));
			}
			else if(message.length() <= NB_DIGIT_PER_LINE * 2)
			{
				toBeReturned.add(message.substring(0, NB_DIGIT_PER_LINE));
				
				toBeReturned.add(message.substring(NB_DIGIT_PER_LINE, message.length()));
			}
			else if(message.length() <= NB_DIGIT_PER_LINE * 3)
			{
				toBeReturned.add(message.substring(0, NB_DIGIT_PER_LINE));
				
				toBeReturned.add(message.substring(NB_DIGIT_PER_LINE, NB_DIGIT_PER_LINE * 2));
				
				toBeReturned.add(message.substring(NB_DIGIT_PER_LINE * 2, message.length()));	
			}
			else
			{
				toBeReturned.add(message.substring(0, NB_DIGIT_PER_LINE));
				
				toBeReturned.add(message.substring(NB_DIGIT_PER_LINE, NB_DIGIT_PER_LINE * 2));
				
				toBeReturned.add(message.substring(NB_DIGIT_PER_LINE * 2, NB_DIGIT_PER_LINE * 3));	
				
				toBeReturned.add(message.substring(NB_DIGIT_PER_LINE * 3, message.length()));
			}
		}		
		
		return toBeReturned;
	}
	
	/**
	 * Also rebuilds EMPTY_LINE as that many spaces; a size of 0 or less leaves it empty.
	 */
	public void setLineMaxSize(int size)
	{
		NB_DIGIT_PER_LINE = size;
		
		EMPTY_LINE = "";
		
		for(int i = 0; i < size; i++)
		{
			EMPTY_LINE += " ";	
		}
	}
	
	/**
	 * Fixed two-line notice followed by three blank lines of feed, with no headers or footers.
	 */
	public List<String> createReceiptChangedReceipt()
	{
		List<String> messageToPrint = new ArrayList<String>();
		
		messageToPrint.add(centerInLine("Receipt has"));
		messageToPrint.add(centerInLine("been changed"));
		messageToPrint.add(EMPTY_LINE);
		messageToPrint.add(EMPTY_LINE);
		messageToPrint.add(EMPTY_LINE);
		
		return messageToPrint;
	}
	
	/**
	 * Fills the rest of the line with the separator: with width 32, "TIP: $" (6) gets 26
	 * separators. With a one-character separator this fits exactly. A longer separator overflows
	 * the width, so printableLine returns only "TIP: $", and an empty separator gives the label
	 * padded with spaces.
	 */
	public String askTip()
	{
		String line1 = "TIP: $";
		
		String line2 = "";
		
		for(int i = 0; i < NB_DIGIT_PER_LINE - line1.length(); i++)
		{
			line2 += mSeparatorSymbol;
		}
		
		return printableLine(line1, line2); 
	}
	
	/**
	 * Same fill as askTip, for the total the customer writes in.
	 */
	public String askTotal()
	{
		String line1 = "TOT: $";
		
		String line2 = "";
		
		for(int i = 0; i < NB_DIGIT_PER_LINE - line1.length(); i++)
		{
			line2 += mSeparatorSymbol;
		}
		
		return printableLine(line1, line2); 
	}
	
	/**
	 * With width 32, "X" is followed by 31 separators, forming the signature line.
	 */
	public String askSignature()
	{
		String line1 = "X";
		
		String line2 = "";
		
		for(int i = 0; i < NB_DIGIT_PER_LINE - line1.length(); i++)
		{
			line2 += mSeparatorSymbol;
		}
		
		return printableLine(line1, line2);
	}
	
	/**
	 * An empty label makes the whole line separators, as a plain rule across the receipt.
	 */
	public String askUnknown()
	{
		String line1 = "";
		
		String line2 = "";
		
		for(int i = 0; i < NB_DIGIT_PER_LINE - line1.length(); i++)
		{
			line2 += mSeparatorSymbol;
		}
		
		return printableLine(line1, line2);
	}
	
	/**
	 * Returns null for null or empty content, so callers must check before sending. Otherwise the
	 * text is logged under "print==" and passed with the font, alignment, line spacing and
	 * language bytes to PocketPos.convertPrintData.
	 */
	public static byte[] printfont(String content,byte fonttype,byte fontalign,byte linespace,byte language) 
    {
        byte[] printData = null ;
        if(content!=null && content.length()>0) 
        {
            Log.i("print==",content);
            //add paper feed
            content+="\n";
            printData = PocketPos.convertPrintData(content, 0, content.length(), language, fonttype, fontalign, linespace);
        }
        return printData;
    }
}
