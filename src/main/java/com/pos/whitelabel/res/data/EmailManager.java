/*
 * Builds plain-text messages for diagnostic tests, crash logs, support requests, transaction
 * receipts, refund requests, transaction reports and contract files, and sends each one through a
 * background task. Each send method assembles a subject and body from stored preferences, device
 * details from getHardwareInformation or receipt text from getReceiptMessage. It then picks fixed
 * sender and BCC values, builds a SendMailTask and executes it. The task reads account credentials
 * when it is constructed, copies the message onto its sender in onPreExecute, sends on a worker
 * thread, shows progress as toasts and can delete the attachment afterwards. The only state shared
 * between the manager and its tasks is the Context.
 */
package com.pos.whitelabel.res.data;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.elvero.lib.ProcessingProvider;
import com.elvero.lib.Transaction;
import com.pos.whitelabel.res.Logging;
import com.pos.whitelabel.res.ToolsConstant;
import com.pos.whitelabel.res.mail.GMailSender;
import com.pos.whitelabel.res.util.AppPreferences;
import com.pos.whitelabel.res.util.Tools;

import java.io.File;

public class EmailManager {
	
	/**
	 * Receipt type codes used by getReceiptMessage; they decide which header, footer and closing
	 * lines are added around the transaction block.
	 */
	public static int RECEIPT_TYPE_SMS = 1;
	public static int RECEIPT_TYPE_EMAIL = 2;

    /**
     * Used for every preference lookup and handed to each SendMailTask, which also needs it to
     * show toasts.
     */
    Context mContext;

	public EmailManager(Context ctx) {
        mContext = ctx;
	}
	
	/**
	 * The given address is put only in the BCC list; the body holds the same account and version
	 * header as the crash and support messages.
	 */
	public void sendMailTest(String email, DisplayMetrics metrics, ContentResolver cRes) {
		String subject = "SecureSwype Test";

		String body = "";

        body += "DBA: "+AppPreferences.getDBA(mContext);
        body += "\nTERMINAL ID: "+AppPreferences.getTerminalId(mContext);
        body += "\nUSER: "+AppPreferences.getAccountUser(mContext);
        body += "\nVERSION: "+ToolsConstant.getApplicationCodeName(mContext)+" ("+ToolsConstant.getApplicationCodeVersion(mContext)+")";

        // metrics is read directly, so it must be non-null; cRes is only read on newer platforms
        // when Build.SERIAL is unknown.
        body += "\n\n"+getHardwareInformation(metrics, cRes);

        body+= "\n\nMAIL TEST";

		String defaultRecipient = "test@company.example";
		String defaultRecipientCc = "";
		String defaultRecipientBcc = email;
		
		try {
	    	// The fourth argument is the task's from value, so defaultRecipient becomes the sender
	    	// and the To list stays empty.
	    	SendMailTask myTask = new SendMailTask(mContext, subject, body, defaultRecipient, "", defaultRecipientCc, defaultRecipientBcc, null, false);
	    	// execute returns at once and the mail is sent on a worker thread; the catch below
	    	// only sees failures from building or starting the task, since send errors are handled
	    	// inside doInBackground.
	    	myTask.execute();
		} catch (Exception e) {
        	Logging.writeLogError(AppPreferences.isDebuggingEnabled(mContext), "SendMail", e.getMessage() + e);
		}

	}
	/**
	 * Same header and hardware block as the test message, followed by the caller's log text; the
	 * BCC address is fixed.
	 */
	public void sendCrashInfo(String log, DisplayMetrics metrics, ContentResolver cRes) {
		String subject = "SecureSwype Crash";

		String body = "";

        body += "DBA: "+AppPreferences.getDBA(mContext);
        body += "\nTERMINAL ID: "+AppPreferences.getTerminalId(mContext);
        body += "\nUSER: "+AppPreferences.getAccountUser(mContext);
        body += "\nVERSION: "+ToolsConstant.getApplicationCodeName(mContext)+" ("+ToolsConstant.getApplicationCodeVersion(mContext)+")";

        body += "\n\n"+getHardwareInformation(metrics, cRes);

        body+= "\n\n"+log;

		String defaultRecipient = "crash@company.example";
		String defaultRecipientCc = "";
		String defaultRecipientBcc = "admin@mail.example";
		
		try {
	    	SendMailTask myTask = new SendMailTask(mContext, subject, body, defaultRecipient, "", defaultRecipientCc, defaultRecipientBcc, null, false);
	    	myTask.execute();
		} catch (Exception e) {
        	Logging.writeLogError(AppPreferences.isDebuggingEnabled(mContext), "SendMail", e.getMessage() + e);
		}

	}

	/**
	 * Lint API warnings are suppressed because each newer Build field is guarded by a runtime
	 * SDK_INT check below.
	 */
	@SuppressLint("NewApi")
	public String getHardwareInformation(DisplayMetrics metrics, ContentResolver cRes) {
		String toReturned = "";

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.DONUT)
			toReturned+="MANUFACTURER: " + Build.MANUFACTURER;
		else
			toReturned+="MANUFACTURER: Unknown";

		toReturned += "\nBRAND: " + Build.BRAND;
		toReturned += "\nDEVICE: " + Build.DEVICE;
		toReturned += "\nMODEL: " + Build.MODEL;
		toReturned += "\nPRODUCT: " + Build.PRODUCT;
		toReturned += "\nID: " + Build.ID;
		toReturned += "\nBOARD: "+ Build.BOARD;
		
		// On newer platforms Build.SERIAL is used unless it equals Build.UNKNOWN, in which case
		// the secure Android ID is read through cRes; the line label shows which branch produced
		// the value.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
			String serialNumber = "";
			if(!android.os.Build.UNKNOWN.equals(android.os.Build.SERIAL))
				serialNumber = android.os.Build.SERIAL;
			else
				serialNumber = Settings.Secure.getString(cRes, Settings.Secure.ANDROID_ID);
			
			toReturned += "\nSERIAL > 9: "+serialNumber;
		}
		else {
			String serialNumber = "";
			try {
				// Build.SERIAL is looked up by reflection on older platforms
				serialNumber = (String) Build.class.getField("SERIAL").get(null);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
			toReturned += "\nSERIAL < 9: "+serialNumber;
		}

		if (android.os.Build.VERSION.SDK_INT	>= android.os.Build.VERSION_CODES.CUPCAKE)
			toReturned += "\nDISPLAY: " + Build.DISPLAY;
		else
			toReturned += "\nDISPLAY: Unknown";

		toReturned += "\nVERSION : Android " + android.os.Build.VERSION.RELEASE + " (" + android.os.Build.VERSION.SDK_INT + ")";
		
		toReturned += "\nSCREEN SIZE: ";

		int width = metrics.widthPixels;
		int height = metrics.heightPixels;

		// Raw pixel counts, for example 480 and 800 give "SCREEN DIMENSION: 480x800".
		toReturned += "\nSCREEN DIMENSION: " + width + "x" + height;

		int den = metrics.densityDpi;

		// DENSITY_DEFAULT and DENSITY_MEDIUM are both 160, so a 160 dpi screen always matches the
		// first branch; densities outside these five constants, such as 480, add no density-name
		// line.
		if (den == DisplayMetrics.DENSITY_DEFAULT) {
			toReturned+= "\nSCREEN DENSITY DPI : DENSITY_DEFAULT";
		} else if (den == DisplayMetrics.DENSITY_LOW) {
			toReturned+= "\nSCREEN DENSITY DPI : DENSITY_LOW";
		} else if (den == DisplayMetrics.DENSITY_MEDIUM) {
			toReturned+= "\nSCREEN DENSITY DPI : DENSITY_MEDIUM";
		} else if (den == DisplayMetrics.DENSITY_HIGH) {
			toReturned+= "\nSCREEN DENSITY DPI : DENSITY_HIGH";
		} else if (den == DisplayMetrics.DENSITY_XHIGH) {
			toReturned+= "\nSCREEN DENSITY DPI : DENSITY_XHIGH";
		}

		// The scale factor, for example 1.5 on a 240 dpi screen.
		toReturned+= "\nSCREEN DENSITY : "+metrics.density;

		return toReturned;
	}
	/**
	 * In demo mode both the subject and the body are marked, so support staff can tell demo
	 * requests apart.
	 */
	public void sendEmailSupport(String name, String number, String message, DisplayMetrics metrics, ContentResolver cRes) {
		String subject = "";
		
		if (ProcessingProvider.isUsingDemoMode(mContext))
			subject+= "DEMO ";

		subject += "SecureSwype Support";

		String body = "";

        if (ProcessingProvider.isUsingDemoMode(mContext))
            body += "DEMO SUPPORT\n\n";

        body += "DBA: "+AppPreferences.getDBA(mContext);
        body += "\nTERMINAL ID: "+AppPreferences.getTerminalId(mContext);
        body += "\nUSER: "+AppPreferences.getAccountUser(mContext);
        body += "\nVERSION: "+ToolsConstant.getApplicationCodeName(mContext)+" ("+ToolsConstant.getApplicationCodeVersion(mContext)+")";

        body += "\n\n"+getHardwareInformation(metrics, cRes);


        body += "\n\nContact Name: "+name;
        body += "\nContact Number: "+number;
        body += "\n\nMessage: "+message;

		String defaultRecipient = "contact@company.example";
		String defaultRecipientTo = "";
		String defaultRecipientCc = "";
		String defaultRecipientBcc = "";

		// Each BCC block adds a comma only when the list already has an address, so the result is
		// a comma-separated list; both literals here are non-empty, so two addresses are joined.
		if (!"helpdesk@company.example".equals("")) {
			if (!defaultRecipientBcc.equals(""))
				defaultRecipientBcc += ",";

			defaultRecipientBcc += "helpdesk@company.example";
		}

		if (!"admin@mail.example".equals("")) {
			if (!defaultRecipientBcc.equals(""))
				defaultRecipientBcc += ",";

			defaultRecipientBcc += "admin@mail.example";
		}
		
		try {
	    	SendMailTask myTask = new SendMailTask(mContext, subject, body, defaultRecipient, defaultRecipientTo, defaultRecipientCc, defaultRecipientBcc, null, false);
	    	myTask.execute();
		} catch (Exception e) {
        	Logging.writeLogError(AppPreferences.isDebuggingEnabled(mContext), "SendMail", e.getMessage() + e);
		}

	}

	/**
	 * type is passed straight to getReceiptMessage; the customer address is placed only in BCC.
	 */
	public void sendEmailReceipt(String email, Transaction transaction, int type) {
		String subject = "";
		
		if (ProcessingProvider.isUsingDemoMode(mContext))
			subject+= "DEMO ";

		subject += "SecureSwype Receipt";

		String receiptBody = "SecureSwype Receipt: \n\n";
		
		if (ProcessingProvider.isUsingDemoMode(mContext))
			receiptBody+= "DEMO RECEIPT\n\n";
		
        receiptBody+= getReceiptMessage(transaction, type);

		String defaultRecipient = "receipt@company.example";
		String defaultRecipientTo = "";
		String defaultRecipientCc = "";
		String defaultRecipientBcc = email;
		
		try {
	    	SendMailTask myTask = new SendMailTask(mContext, subject, receiptBody, defaultRecipient, defaultRecipientTo, defaultRecipientCc, defaultRecipientBcc, null, false);
	    	myTask.execute();
		} catch (Exception e) {
        	Logging.writeLogError(AppPreferences.isDebuggingEnabled(mContext), "SendMail", e.getMessage() + e);
		}

	}
	
	/**
	 * Text is built in a fixed order: email header or SMS merchant line, the approval or decline
	 * block, email footer, a closing line for both known types and an email-only sales line; any
	 * other type yields only the transaction block. Preference and transaction getters must return
	 * non-null strings because equals is called on their results.
	 */
	public String getReceiptMessage(Transaction transaction, int type) {
		String content = "";
		
		if (type== RECEIPT_TYPE_EMAIL) {
			if (!AppPreferences.getHeadReceipt1(mContext).equals(""))
				content+= AppPreferences.getHeadReceipt1(mContext);
			
			if (!AppPreferences.getHeadReceipt2(mContext).equals(""))
				content+= "\n"+AppPreferences.getHeadReceipt2(mContext);
			
			if (!AppPreferences.getHeadReceipt3(mContext).equals(""))
				content+= "\n"+AppPreferences.getHeadReceipt3(mContext);
			
			if (!AppPreferences.getHeadReceipt4(mContext).equals(""))
				content+= "\n"+AppPreferences.getHeadReceipt4(mContext);
			
			// A blank line separates the header from the transaction block only when some header
			// text was written.
			if (!content.equals(""))
				content+= "\n\n";
		}
		else if (type== RECEIPT_TYPE_SMS) {
			
			content += "Merchant: "+AppPreferences.getDBA(mContext);
			
			// The "Merchant: " prefix makes content non-empty, so this newline is always added in
			// the SMS case.
			if (!content.equals(""))
				content+= "\n";
		}


        // An empty approval code is treated as a decline; any non-empty code takes the approved
        // branch.
        if(transaction.getApproval().equals("")) {
            content += "Transaction Declined";
            content += "\nTransaction# " + transaction.getTransactionId();

            // With both message and error the line is "Message: m - e"; with only an error it is
            // "Reason: e"; with neither no reason line is written.
            String reason = "";
            if (!transaction.getTransactionMessage().equals("")) {
                reason += "Message: " + transaction.getTransactionMessage();
                if (!transaction.getTransactionError().equals(""))
                    reason += " - " + transaction.getTransactionError();

            } else if (!transaction.getTransactionError().equals("")) {
                reason += "Reason: " + transaction.getTransactionError();
            }

            if (!reason.equals(""))
                content += "\n" + reason;

            content += "\nAmount: " + Tools.getValueFormattedLabel(transaction.getTotalAmount()) + " on card " + transaction.getCardNumberEncrypted();


        }else {
            content += "Transaction Approved";
            content += "\nTransaction# " + transaction.getTransactionId();
            content += "\nApp# " + transaction.getApproval();
            content += "\nAmount: " + Tools.getValueFormattedLabel(transaction.getTotalAmount()) + " on card " + transaction.getCardNumberEncrypted();
        }

		
		if (type== RECEIPT_TYPE_EMAIL) {
			String footer = "";
			
			if (!AppPreferences.getFootReceipt1(mContext).equals(""))
				footer+= AppPreferences.getFootReceipt1(mContext);
			
			if (!AppPreferences.getFootReceipt2(mContext).equals(""))
				footer+= "\n"+AppPreferences.getFootReceipt2(mContext);
			
			if (!AppPreferences.getFootReceipt3(mContext).equals(""))
				footer+= "\n"+AppPreferences.getFootReceipt3(mContext);
			
			if (!AppPreferences.getFootReceipt4(mContext).equals(""))
				footer+= "\n"+AppPreferences.getFootReceipt4(mContext);
			
			// The footer is added after a blank line only when at least one footer line is set.
			if (!footer.equals(""))
				content+= "\n\n"+footer;
		}
		
		if (type== RECEIPT_TYPE_SMS || type== RECEIPT_TYPE_EMAIL)
			content+= "\n\nTransaction made with SecureSwype LLC. For questions or concerns about the transaction please visit www.receipts.example";

        if (type== RECEIPT_TYPE_EMAIL)
            content+= "\n\nWant to save on processing fees for your business, contact SecureSwypeLLC by email: sales@company.example";
		
		return content;
	}
	
	/**
	 * alreadyAsked adds a warning to the body; time is shown twice, once per time zone.
	 */
	public void sendEmailRefund(String terminalId, long time, int amountRequested, String cardNumber, boolean alreadyAsked) {
		String subject = "";
		
		if (ProcessingProvider.isUsingDemoMode(mContext))
			subject+= "DEMO ";

		subject += "SecureSwype Refund";

		String receiptBody = "";

        if (ProcessingProvider.isUsingDemoMode(mContext))
            receiptBody += "DEMO REFUND\n\n";

        receiptBody += "REFUND REQUESTED\n\n";

        if(alreadyAsked)
            receiptBody += "Be careful, this refund was already requested\n\n";

        // The DBA preference is used only when this literal is empty.
        String merchant = "Example Merchant";
        if (merchant.equals(""))
            merchant = AppPreferences.getDBA(mContext);

        receiptBody += "Merchant: " + merchant;
		receiptBody += "\nTerminal: "+terminalId;
		String transactionDate = ToolsConstant.parseDateAndTimeUSGMT(time);
        String transactionDateEST = ToolsConstant.parseDateAndTimeUSGMTToEST(time);
        receiptBody += "\n\nDate: " + transactionDate+" (EST: "+transactionDateEST+")";

        // Only the first six and last four characters are shown, for example "1234567890123456"
        // becomes "123456 XX 3456"; a number of four characters or fewer is shown whole on both
        // sides.
        String digit6 = cardNumber;
        String lastDigit = cardNumber;

        //Shorten the card number
        if(cardNumber.length()>6)
            digit6 = cardNumber.substring(0,6);

        if(cardNumber.length()>4)
            lastDigit = cardNumber.substring(cardNumber.length()-4);

        receiptBody += "\nCard: " + digit6 + " XX " + lastDigit;
        // amountRequested goes through the same formatter as receipt amounts.
        receiptBody += "\nAmount To Refund: " + Tools.getValueFormattedLabel(amountRequested);

		String defaultRecipient = "refund@company.example";
		String defaultRecipientTo = "";
		String defaultRecipientCc = "";
		String defaultRecipientBcc = "";

        //Add customer service when not in demo mode
		if(!ProcessingProvider.isUsingDemoMode(mContext)) {
			// Outside demo mode the customer service address comes first, so the blocks below add
			// comma separators; in demo mode the list starts with the helpdesk address.
			if (!defaultRecipientBcc.equals(""))
				defaultRecipientBcc += ",";

			defaultRecipientBcc += "customerservice@processor.example";
		}

		if (!"helpdesk@company.example".equals("")) {
			if (!defaultRecipientBcc.equals(""))
				defaultRecipientBcc += ",";

			defaultRecipientBcc += "helpdesk@company.example";
		}

		if (!"refunds@partner.example".equals("")) {
			if (!defaultRecipientBcc.equals(""))
				defaultRecipientBcc += ",";

			defaultRecipientBcc += "refunds@partner.example";
		}

		try {
			
	    	SendMailTask myTask = new SendMailTask(mContext, subject, receiptBody, defaultRecipient, defaultRecipientTo, defaultRecipientCc, defaultRecipientBcc, null, false);
	    	myTask.execute();
		} catch (Exception e) {
        	Logging.writeLogError(AppPreferences.isDebuggingEnabled(mContext), "SendMail", e.getMessage() + e);
		}
	}
	
	/**
	 * The caller supplies the BCC list; dateOfRun may be null, in which case currentTime is
	 * formatted instead, but searchCriteria must be non-null because equals is called on it.
	 */
	public void sendTransactionReport(String defaultRecipientBcc, long currentTime, String dateOfRun, String searchCriteria, File myFile, boolean deleteFileAfter) {

		String subject = "";

        subject += "SecureSwype - Transaction Report";

		String receiptBody = "";

        if(dateOfRun != null)
            receiptBody += "SecureSwype - Transaction Report" + " - Run Date: " + dateOfRun;
        else
            receiptBody += "SecureSwype - Transaction Report" + " - " + ToolsConstant.parseDateAndTimeUS(currentTime);

        if(!searchCriteria.equals(""))
        {
            receiptBody += "\n\n" + searchCriteria;
        }



		String defaultRecipient = "report@company.example";
		String defaultRecipientTo = "";
		String defaultRecipientCc = "";

		try {
			
	    	// The file and the delete flag are handed to the task, which deletes the file only
	    	// after a successful send.
	    	SendMailTask myTask = new SendMailTask(mContext, subject, receiptBody, defaultRecipient, defaultRecipientTo, defaultRecipientCc, defaultRecipientBcc, myFile, deleteFileAfter);
	    	myTask.execute();
		} catch (Exception e) {
        	Logging.writeLogError(AppPreferences.isDebuggingEnabled(mContext), "SendMail", e.getMessage() + e);
		}
	}
	
	/**
	 * Demo mode marks both subject and body; the file is attached and optionally deleted after
	 * sending, as with reports.
	 */
	public void sendContractFile(long currentTime, File myFile, boolean deleteFileAfter) {

		String subject = "";

		if (ProcessingProvider.isUsingDemoMode(mContext))
			subject+= "DEMO ";

        subject += "SecureSwype - Contract";

		String receiptBody = "";

		if (ProcessingProvider.isUsingDemoMode(mContext))
			receiptBody+= "DEMO ";

		receiptBody += "SecureSwype - Contract" + " - " + ToolsConstant.parseDateAndTimeUS(currentTime);

		String defaultRecipient = "contract@company.example";
		String defaultRecipientTo = "";
		String defaultRecipientCc = "";
		String defaultRecipientBcc = "";

		if (!"helpdesk@company.example".equals("")) {
			if (!defaultRecipientBcc.equals(""))
				defaultRecipientBcc += ",";
			
			defaultRecipientBcc += "helpdesk@company.example";
		}
		
		if (!"contracts@partner.example".equals("")) {
			if (!defaultRecipientBcc.equals(""))
				defaultRecipientBcc += ",";
			
			defaultRecipientBcc += "contracts@partner.example";
		}

		try {
			
	    	SendMailTask myTask = new SendMailTask(mContext, subject, receiptBody, defaultRecipient, defaultRecipientTo, defaultRecipientCc, defaultRecipientBcc, myFile, deleteFileAfter);
	    	myTask.execute();
		} catch (Exception e) {
        	Logging.writeLogError(AppPreferences.isDebuggingEnabled(mContext), "SendMail", e.getMessage() + e);
		}
	}


	
	/**
	 * Classe asynchrone permettant de se connecter au compte mail
	 */
	public static class SendMailTask extends AsyncTask<Void, String, Void> {
	    private Context context;
	    /**
	     * A new sender is created for each task, and each message gets its own task, since an
	     * AsyncTask can run only once.
	     */
	    GMailSender sender = new GMailSender();
	    
	    /**
	     * Chosen in the constructor: the stored account when its username is non-empty, otherwise
	     * built-in credentials.
	     */
	    private String accountUsername = null;
		private String accountPassword = null;
	    
	    private String subject = null;
	    private String body = null;
	    private String from = null;
	    private String recipientsTO = null;
	    private String recipientsCC = null;
	    private String recipientsBCC = null;
	    private File attachment = null;
	    private boolean deleteAttachement = false;
	 
	    public SendMailTask() {
	    	
	    }

		/**
		 * Preferences are read and the mail session is started on the calling thread, before
		 * execute is called.
		 */
		public SendMailTask(Context context, String subject, String body, String from, String recipientsTO, String recipientsCC, String recipientsBCC, File attachment, boolean deleteAttachement) {
	        this.context = context;
	        
	        this.subject = subject;
		    this.body = body;
		    this.from = from;
		    this.recipientsTO = recipientsTO;
		    this.recipientsCC = recipientsCC;
		    this.recipientsBCC = recipientsBCC;
		    this.attachment = attachment;
		    this.deleteAttachement = deleteAttachement;
		    
			if (!AppPreferences.getEmailUsername(this.context).equals("")) {
				accountUsername = AppPreferences.getEmailUsername(this.context);
				accountPassword = AppPreferences.getEmailPassword(this.context);
			}
			else {
				accountUsername = "receipts@mail.example";
				accountPassword = "YOUR_EMAIL_PASSWORD";
			}
				
		    sender.initSession(accountUsername, accountPassword);
	    }
	 
	    /**
	     * Runs on the UI thread just before doInBackground and copies the stored message fields
	     * onto the sender.
	     */
	    @Override
	    protected void onPreExecute() {
	        sender.setSubject(subject);
	    	sender.setBody(body);
	    	sender.setSender(from);
	    	sender.setRecipientsTO(recipientsTO);
	    	sender.setRecipientsCC(recipientsCC);
	    	sender.setRecipientsBCC(recipientsBCC);
	    	sender.setAttachment(attachment);
	    }
	 
	    @Override
	    protected Void doInBackground(Void... args) {
	        // Both progress messages are shown as toasts; if sendMail throws, the catch skips the
	        // deletion step, so the attachment is kept.
	        try {
	        	Logging.writeLogError(AppPreferences.isDebuggingEnabled(context), "SendMail", "About to instantiate GMail...");
	            publishProgress("Sending email..");
	            
	            sender.sendMail();
		        
	            publishProgress("Email Sent.");
	            // Logged through writeLogError even on success, gated by the debugging preference.
	            Logging.writeLogError(AppPreferences.isDebuggingEnabled(context), "SendMail", "Mail Sent to "+recipientsTO+" "+recipientsCC+" "+recipientsBCC);

		        if(deleteAttachement) {
		        	// A missing attachment with the delete flag set ends the task early, with the
		        	// same result as falling through.
		        	if(attachment == null)
		        		return null;

		        	try {
			        	attachment.delete();
			        } catch (Exception e) {
			        }
	        	}
			        
	        } catch (Exception e) {
	            // Some exceptions carry no message; their name is shown instead.
	            publishProgress(e.getMessage() != null ? e.getMessage() : e.toString());
	            // The full exception is also logged, whether or not it has a message.
	            Logging.writeLogError(AppPreferences.isDebuggingEnabled(context), "SendMail", e.getMessage() + e);
	        }
	        return null;
	    }
	 
	    @Override
	    public void onProgressUpdate(String... values) {
	        // Runs on the UI thread, so a Toast can be shown with the stored context; only the
	        // first value is displayed.
	        Toast.makeText(context, values[0].toString(), Toast.LENGTH_SHORT).show();
	    }
	 
	    /**
	     * Nothing is done after completion; results reach the user only through the progress
	     * toasts.
	     */
	    @Override
	    public void onPostExecute(Void result) {
	    }
	}
	

}
