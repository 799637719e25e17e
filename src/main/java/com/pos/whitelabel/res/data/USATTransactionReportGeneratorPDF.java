/*
 * Builds a PDF report of transactions from a ReportUSAT tree of merchants, devices and transaction
 * lists, and emails it from a background thread. sendEmailTransactionReport starts a thread that
 * writes the PDF into the app's files directory through createPDF, then hands the same file,
 * generation time, run date and search text to EmailManager only when createPDF returns true.
 * createPDF adds metadata, a title block, an optional search block and then, for each merchant and
 * device, up to four transaction sections, each drawn as a six-column table. The Font fields are
 * static and shared by every instance, and the fixed file name means each report replaces the one
 * written before it.
 */
package com.pos.whitelabel.res.data;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.itextpdf.text.BadElementException;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Font.FontFamily;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;
import com.pos.whitelabel.res.Logging;
import com.pos.whitelabel.res.ToolsConstant;
import com.pos.whitelabel.res.util.AppPreferences;
import com.pos.whitelabel.res.util.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class USATTransactionReportGeneratorPDF {
	
	// --------------------------------------------------------------------
	// Declaration of fields
	// --------------------------------------------------------------------
	
	// Create a new font object

	private static Font titleFont = new Font(FontFamily.TIMES_ROMAN, 18, Font.BOLD);
	/**
	 * Bold 12 is used for device and section headings, the search block and the table header
	 * cells.
	 */
	private static Font smallBoldFont = new Font(FontFamily.TIMES_ROMAN, 12, Font.BOLD);
	private static Font smallNormalFont = new Font(FontFamily.TIMES_ROMAN, 12, Font.NORMAL);
	/**
	 * The only colored font; it marks each merchant heading so merchants stand out from their
	 * devices.
	 */
	private static Font smallBoldRedFont = new Font(FontFamily.TIMES_ROMAN, 13, Font.BOLD, BaseColor.RED);

	/**
	 * This is resolved once when the class loads.
	 */
	public static final String DIRECTORY_EXTERNAL_ROOT = Environment.getExternalStorageDirectory().toString();
	public static final String DIRECTORY_ROOT = DIRECTORY_EXTERNAL_ROOT + File.separator;
	
	/**
	 * Every call writes to this same name in the files directory, and FileOutputStream truncates
	 * it, so the last report written is the one on disk.
	 */
	String fileName = "payterminal_report.pdf";
	
	/**
	 * Supplies the files directory, the EmailManager and the debug flag read when logging PDF
	 * errors.
	 */
	Context mContext;
	
	// --------------------------------------------------------------------
	// Constructors                      		          
	// --------------------------------------------------------------------
	public USATTransactionReportGeneratorPDF(Context context) {
		this.mContext = context;
	}

	/**
	 * Returns at once; all work runs on a new thread. search must not be null, since equals is
	 * called on it. size is only printed in the title, not counted from the report.
	 * typeTransaction -1 shows every section, while 0 to 3 keep a single section.
	 */
	public void sendEmailTransactionReport(final String email,
			final String search, 
			final ReportUSAT reportUSAT,
			final int size,
			final int typeTransaction) {
		
		
		Thread reportThread = new Thread(new Runnable() {
			public void run() {
			
				// The app's own files, which other apps can't read.
				File dir = mContext.getFilesDir();
				// Creates the directory if missing so the FileOutputStream in createPDF can open
				// the file.
				if (!dir.exists())
					dir.mkdirs();
				
				// Set a file
				File myFile = new File(dir,fileName);
				// Generation date
				long currentTime = System.currentTimeMillis();
				String searchCriteria = "";
				// For example, "Card: Visa" becomes "Search Criteria:\nCard: Visa"; an empty
				// search stays "" and createPDF then skips the search block.
				if (!search.equals(""))
					searchCriteria = "Search Criteria:" + "\n" + search;
				// Create the PDF; a report that could not be written completely is not sent
				if (!createPDF(myFile, currentTime, searchCriteria, reportUSAT, size, typeTransaction))
					return;
				Log.e("Report", "Report Created PDF");
				// Send Email
				EmailManager emailMgr = new EmailManager(mContext);
				// Reuses currentTime and searchCriteria, so the email and the PDF title show the
				// same generation time and criteria.
				emailMgr.sendTransactionReport(email, currentTime, reportUSAT.getRunDate(), searchCriteria, myFile, true);
			}
		});
		reportThread.start();
	}
	
	/**
	 * Returns true only if every element was added without an exception; any exception is logged
	 * under tag "PDF 1", "PDF 2" or "PDF 3" by type and false is returned. Can also be called
	 * directly on the caller's thread.
	 */
	public boolean createPDF(File file, long currentTime, String search, ReportUSAT reportUSAT, int size, int typeTransaction) {
		
		// Create document
		Document doc = new Document(PageSize.A4);
		boolean written = false;
		
		try {
			// Creation of the file and link in the document
			FileOutputStream fOut = new FileOutputStream(file);
			// Binding the writer before open() routes everything added to the document into fOut.
			PdfWriter.getInstance(doc, fOut);
			
			// Open the document
			doc.open();
			// Set the metadata
			addMetaData(doc);
			// Add the title page
			addTitlePage(doc, currentTime, reportUSAT.getRunDate(), size);
			if (!search.equals(""))
				// Display search criteria
				addContentSearch(doc, search);
			// Add content
			addContent(doc, reportUSAT, typeTransaction);
			// Set only after the last add, so any exception above leaves the result false.
			written = true;
			
		} catch (DocumentException de) {
			Logging.writeLogError(AppPreferences.isDebuggingEnabled(mContext), "PDF 1", "DocumentException:" + de);
		} catch (IOException e) {
			Logging.writeLogError(AppPreferences.isDebuggingEnabled(mContext), "PDF 2", "ioException:" + e);
		} catch (Exception e) {
			Logging.writeLogError(AppPreferences.isDebuggingEnabled(mContext), "PDF 3", "Exception:" + e);
		} finally {
			// Runs on success and failure alike; closing finishes the PDF, so after a failure a
			// partly built file can still be left on disk.
			doc.close();
		}
		return written;
	}

	// --------------------------------------------------------------------
	// Methods of creating the PDF : it must be in order
	// --------------------------------------------------------------------
	private void addMetaData(Document document) {
		document.addTitle("PayTerminal Transaction Report");
		document.addSubject("PayTerminal Transaction Report");
		document.addKeywords("PayTerminal, Transaction, Report");
		document.addAuthor("PayTerminal");
		document.addCreator("PayTerminal");
	}
	
	/**
	 * When runTime is null, the run date falls back to currentTime formatted by
	 * ToolsConstant.parseDateAndTimeUS.
	 */
	private void addTitlePage(Document document, long currentTime, String runTime, int size)
			throws DocumentException {
		
		Paragraph paragraph_1 = new Paragraph();
		paragraph_1.setFont(titleFont);
		// p is reused for each line of the block before it is added to the paragraph.
		String p ="";
		p += "PayTerminal - Transaction Report" ;
		paragraph_1.add(p);
		// Add an empty line
		addEmptyLine(paragraph_1, 1);
		if (runTime != null)
			p = "Run Date: " + runTime;
		else
			p = "Run Date: " + ToolsConstant.parseDateAndTimeUS(currentTime);
		paragraph_1.add(p);
		
		addEmptyLine(paragraph_1, 1);
		// Plural only above one: size 3 prints "Nb Transactions: 3", while 0 and 1 print "Nb
		// Transaction: 0" or "Nb Transaction: 1".
		if(size > 1)
			p = "Nb Transactions: " + size;
		else
			p = "Nb Transaction: " + size;
		paragraph_1.add(p);
		
		addEmptyLine(paragraph_1, 1);
		
		// Add page title information in a new document
		document.add(paragraph_1);
	}
	
	/**
	 * Two trailing empty lines set the criteria apart from the first merchant heading.
	 */
	private void addContentSearch (Document document, String search) throws DocumentException {
		Paragraph paragraph_1 = new Paragraph();
		paragraph_1.setFont(smallBoldFont);
		paragraph_1.add(search);
		// Add an empty line
		addEmptyLine(paragraph_1, 2);
		document.add(paragraph_1);
	}
	
	/**
	 * Merchant and device headings are always printed; each transaction section appears only if
	 * its list is non-empty and typeTransaction is -1 or that section's code (0 pending credit, 1
	 * settled chargeback, 2 settled credit, 3 settled refund). Any other code leaves only the
	 * headings.
	 */
	private void addContent(Document document, ReportUSAT reportUSAT, int typeTransaction) throws DocumentException {
		
		// Add Merchant
		for (int i = 0; i < reportUSAT.getListMerchant().size(); i++) {
			ReportUSATMerchant m = reportUSAT.getListMerchant().get(i);
			// Add Merchant Name
			Paragraph paragraph_1 = new Paragraph();
			paragraph_1.setFont(smallBoldRedFont);
			paragraph_1.add("Merchant: " + m.getMerchantName());
			// Add an empty line
			addEmptyLine(paragraph_1, 1);
			document.add(paragraph_1);
			
			// Add Device
			for (int j = 0; j < m.getListDevice().size(); j++) {
				ReportUSATDevice d = m.getListDevice().get(j);
				// Add Device Serial Number
				Paragraph paragraph_2 = new Paragraph();
				paragraph_2.setFont(smallBoldFont);
				paragraph_2.add("Device: " + d.getDeviceSN());
				// Add an empty line
				addEmptyLine(paragraph_2, 1);
				document.add(paragraph_2);
				
				// Add Pending Credit if exists
				
				if (d.getListTransactionPendingCredit().size() > 0
						&& (typeTransaction == -1 || typeTransaction == 0)) {
					// Heading and table are separate paragraphs, so the heading keeps its bold
					// font while the table cells use their own fonts.
					Paragraph paragraph_3 = new Paragraph();
					paragraph_3.setFont(smallBoldFont);
					paragraph_3.add("Pending Credit");
					addEmptyLine(paragraph_3, 1);
					document.add(paragraph_3);
					
					// Wrapping the table in a paragraph lets a blank line follow it before the
					// next section.
					Paragraph subPara = new Paragraph("");
					createTransactionRecList(subPara,d.getListTransactionPendingCredit());
					// Add an empty line
					addEmptyLine(subPara, 1);
					document.add(subPara);
				}
				
				// Add Settled Chargeback if exists
				if (d.getListTransactionSettledChargeback().size() > 0
						&& (typeTransaction == -1 || typeTransaction == 1)) {
					Paragraph paragraph_4 = new Paragraph();
					paragraph_4.setFont(smallBoldFont);
					paragraph_4.add("Settled Chargeback");
					addEmptyLine(paragraph_4, 1);
					document.add(paragraph_4);
					
					Paragraph subPara2 = new Paragraph("");
					createTransactionRecList(subPara2,d.getListTransactionSettledChargeback());
					// Add an empty line
					addEmptyLine(subPara2, 1);
					document.add(subPara2);
				}
				
				// Add Settled Credit if exists
				if (d.getListTransactionSettledCredit().size() > 0 
						&& (typeTransaction == -1 || typeTransaction == 2)) {
					Paragraph paragraph_5 = new Paragraph();
					paragraph_5.setFont(smallBoldFont);
					paragraph_5.add("Settled Credit");
					addEmptyLine(paragraph_5, 1);
					document.add(paragraph_5);
					
					Paragraph subPara3 = new Paragraph("");
					createTransactionRecList(subPara3,d.getListTransactionSettledCredit());
					// Add an empty line
					addEmptyLine(subPara3, 1);
					document.add(subPara3);
				}
				
				// Add Settled Refund if exists
				if (d.getListTransactionSettledRefund().size() > 0
						&& (typeTransaction == -1 || typeTransaction == 3)) {
					Paragraph paragraph_6 = new Paragraph();
					paragraph_6.setFont(smallBoldFont);
					paragraph_6.add("Settled Refund");
					addEmptyLine(paragraph_6, 1);
					document.add(paragraph_6);
					
					Paragraph subPara4 = new Paragraph("");
					createTransactionRecList(subPara4,d.getListTransactionSettledRefund());
					// Add an empty line
					addEmptyLine(subPara4, 1);
					document.add(subPara4);
				}
			}
		}
	}
		
	private void createTransactionRecList(Paragraph subCatPart, List<ReportUSATTransaction> trList)
			throws BadElementException {
	
		// Cells fill left to right and wrap every six, so each transaction must add exactly six
		// cells in header order or later rows shift.
		PdfPTable table = new PdfPTable(6);
		//Initiate header cell
		PdfPCell c1 = new PdfPCell(new Phrase("Transaction Id", smallBoldFont));
		c1.setHorizontalAlignment(Element.ALIGN_CENTER);
		table.addCell(c1);
		c1 = new PdfPCell(new Phrase("Date", smallBoldFont));
		c1.setHorizontalAlignment(Element.ALIGN_CENTER);
		table.addCell(c1);
		c1 = new PdfPCell(new Phrase("Card Type", smallBoldFont));
		c1.setHorizontalAlignment(Element.ALIGN_CENTER);
		table.addCell(c1);
		c1 = new PdfPCell(new Phrase("Card #", smallBoldFont));
		c1.setHorizontalAlignment(Element.ALIGN_CENTER);
		table.addCell(c1);
		c1 = new PdfPCell(new Phrase("Amount", smallBoldFont));
		c1.setHorizontalAlignment(Element.ALIGN_CENTER);
		table.addCell(c1);
		c1 = new PdfPCell(new Phrase("AP Code", smallBoldFont));
		c1.setHorizontalAlignment(Element.ALIGN_CENTER);
		table.addCell(c1);
		
		
		// Marks the first row as the header, which iText repeats at the top of each page when the
		// table splits.
		table.setHeaderRows(1);
		
		// Filling the table
		for (int i = 0; i < trList.size(); i++) {
			
			String data = trList.get(i).getTransId();
			c1 = new PdfPCell(new Phrase(data, smallNormalFont));
			c1.setHorizontalAlignment(Element.ALIGN_CENTER);
			table.addCell(c1);
			data = trList.get(i).getDate();
			c1 = new PdfPCell(new Phrase(data, smallNormalFont));
			c1.setHorizontalAlignment(Element.ALIGN_CENTER);
			table.addCell(c1);
			data = trList.get(i).getCardType();
			c1 = new PdfPCell(new Phrase(data, smallNormalFont));
			c1.setHorizontalAlignment(Element.ALIGN_CENTER);
			table.addCell(c1);
			data = trList.get(i).getCardNumber();
			c1 = new PdfPCell(new Phrase(data, smallNormalFont));
			c1.setHorizontalAlignment(Element.ALIGN_CENTER);
			table.addCell(c1);
			// Only the amount is formatted, through Tools.getValueFormattedLabel; the other fields
			// are printed as returned.
			data = Tools.getValueFormattedLabel(trList.get(i).getAmount());
			c1 = new PdfPCell(new Phrase(data, smallNormalFont));
			c1.setHorizontalAlignment(Element.ALIGN_CENTER);
			table.addCell(c1);
			data = trList.get(i).getApCode();
			c1 = new PdfPCell(new Phrase(data, smallNormalFont));
			c1.setHorizontalAlignment(Element.ALIGN_CENTER);
			table.addCell(c1);
		}
		subCatPart.add(table);
	}

	
	/**
	 * Each blank line is a nested paragraph holding one space; a number of 0 or less adds nothing.
	 */
	private static void addEmptyLine(Paragraph paragraph, int number) {
		for (int i = 0; i < number; i++) {
			paragraph.add(new Paragraph(" "));
		}
	}

}
