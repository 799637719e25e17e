/*
 * Builds a PDF report from a list of TransactionRec and emails it. sendEmailTransactionReport runs
 * on a new thread. It writes the PDF to a fixed file in the app's private files directory through
 * createPDF, sends it with EmailManager only when createPDF returns true, and then deletes the
 * file. createPDF opens an A4 iText Document and adds, in this order, metadata, a title line with
 * the current time, an optional search-criteria paragraph and a six-column table with one row per
 * record.
 */
package com.pos.whitelabel.res.data;

import android.content.Context;
import android.os.Environment;

import com.itextpdf.text.BadElementException;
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
import com.pos.whitelabel.res.db.model.TransactionRec;
import com.pos.whitelabel.res.util.AppPreferences;
import com.pos.whitelabel.res.util.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class TransactionReportGenerator {
	
	// PDF Styles
	private static Font titleFont = new Font(FontFamily.TIMES_ROMAN, 18,
		Font.BOLD);
	private static Font smallBoldFont = new Font(FontFamily.TIMES_ROMAN, 12,
		Font.BOLD);
	private static Font smallNormalFont = new Font(FontFamily.TIMES_ROMAN, 12,
		Font.NORMAL);
	
	/**
	 * Computed once, when the class loads, from the external storage directory; DIRECTORY_ROOT is
	 * the same path with a trailing separator.
	 */
	public static final String DIRECTORY_EXTERNAL_ROOT = Environment.getExternalStorageDirectory().toString();
	public static final String DIRECTORY_ROOT = DIRECTORY_EXTERNAL_ROOT + File.separator;
	
	/**
	 * The name is fixed, so each report from this class goes to the same path and replaces the
	 * previous one.
	 */
	String fileName="acmepay_report.pdf";
	Context mContext;
	
	public TransactionReportGenerator(Context context){
		mContext=context;
	}
	
	/**
	 * Returns at once and does the work on a new thread, so the caller gets no result and no
	 * exception. searchCriteria must not be null, because it is compared with equals.
	 */
	public void sendEmailTransactionReport(final String email,final String searchCriteria, final List<TransactionRec> trList){
		
		new Thread(new Runnable() {
		    public void run() {
		    	
		    	// getFilesDir is app-private storage; the mkdirs guard covers the case where the
		    	// directory does not exist yet.
		    	File dir = mContext.getFilesDir();
	    		if(!dir.exists()){
	    			dir.mkdirs();
	    		}
	    		
	    		File myFile = new File(dir,fileName); 
	    		
	    		// Read once, so the PDF title and the email get the same timestamp.
	    		long currentTime=System.currentTimeMillis();
	    		
	    		// Example: searchCriteria "" gives searchMsg "", and createPDF then skips the
	    		// search paragraph. "Card: Visa" gives "Search Criteria:\nCard: Visa", which is
	    		// printed in bold and also passed to the email.
	    		String searchMsg="";
	    		if(!searchCriteria.equals("")){
	    			searchMsg="Search Criteria:\n"+searchCriteria;
	    		}
	    		
	    		// A report that could not be written completely is not sent.
	    		if(createPDF(myFile,currentTime,searchMsg,trList)){
		    		//SEND EMAIL
		    		EmailManager emailMgr = new EmailManager(mContext);
		    		emailMgr.sendTransactionReport(email,currentTime,null,searchMsg,myFile,true);
	    		}
	    		
	    		// Runs whether or not the report was sent; a failed delete is ignored.
	    		try{
	    			myFile.delete();
	    		}
	    		catch(Exception e){
	    		}
	    		
		    }
		  }).start();
		
	}
	
	/**
	 * Each failure is logged and not rethrown; the result tells whether the whole report was
	 * written. searchCriteria must not be null.
	 */
	public boolean createPDF(File file, long currentTime,String searchCriteria,List<TransactionRec> trList) {
		
		Document doc = new Document(PageSize.A4);
		// Set to true only after addContent returns, so a failure in any earlier step leaves it
		// false.
		boolean written = false;
		
		try
		{
			FileOutputStream fileOut = new FileOutputStream(file);
			
			// Binds a writer to the output stream; this has to happen before doc.open, or nothing
			// is written to the file.
			PdfWriter.getInstance(doc, fileOut);
			
			doc.open();
			
			addMetaData(doc);
			
			addTitlePage(doc,currentTime);
			
			if(!searchCriteria.equals("")){
				addContentSearch(doc,searchCriteria);
			}
			
			addContent(doc,trList);
			written = true;

		}
		
		catch (DocumentException de) {
			Logging.writeLogError(AppPreferences.isDebuggingEnabled(mContext), "PDF 1", "DocumentException:" + de);
		} 
		catch (IOException e) {
			Logging.writeLogError(AppPreferences.isDebuggingEnabled(mContext), "PDF 2", "ioException:" + e);
		}
		catch (Exception e) {
			Logging.writeLogError(AppPreferences.isDebuggingEnabled(mContext), "PDF 3", "Exception:" + e);
		}
		finally {
			// Closing in finally ends the PDF output on both success and failure.
			doc.close();
		}
		return written;
	}
	
	// iText allows to add metadata to the PDF which can be viewed in your Adobe
	// Reader
		// under File -> Properties
		private void addMetaData(Document doc) {
			doc.addTitle("Acmepay Transaction Report");
			doc.addSubject("Acmepay Transaction Report");
			doc.addKeywords("Acmepay, Transaction, Report");
			doc.addAuthor("Acmepay");
			doc.addCreator("Acmepay");
		}

		/**
		 * The title is one paragraph in titleFont, followed by a single blank line.
		 */
		private void addTitlePage(Document doc,long currentTime) throws DocumentException {
			
			Paragraph preface = new Paragraph();
			preface.setFont(titleFont);
			
			
		    String title="";
		    
		    // The report time is formatted with ToolsConstant.parseDateAndTimeUS.
		    title+="Acmepay - Transaction Report - "+ToolsConstant.parseDateAndTimeUS(currentTime);

			preface.add(title);

			addEmptyLine(preface, 1);

			doc.add(preface);
		}
		
		private void addContentSearch(Document doc, String searchCriteria) throws DocumentException {
			
			Paragraph subPara = new Paragraph();
			subPara.setFont(smallBoldFont);
			subPara.add(searchCriteria);
			
			addEmptyLine(subPara, 2);
		    
		    doc.add(subPara);
		}
		
		private void addContent(Document doc, List<TransactionRec> trList)
				throws DocumentException {
			
			// An empty paragraph that holds the table and the two blank lines after it.
			Paragraph subPara = new Paragraph("");
			
			createTransactionRecList(subPara,trList);
			
			addEmptyLine(subPara, 2);
		    
		    doc.add(subPara);
		}
		
		// Transaction Report
		
		
		private void createTransactionRecList(Paragraph subCatPart, List<TransactionRec> trList)
			    throws BadElementException {
			
			// Cells fill the table left to right, so each record must add exactly six cells, or
			// later cells shift into the wrong column.
			PdfPTable table = new PdfPTable(6);
			
			//DATE
			PdfPCell c1 = new PdfPCell(new Phrase("Date",smallBoldFont));
			c1.setHorizontalAlignment(Element.ALIGN_CENTER);
			table.addCell(c1);
			c1 = new PdfPCell(new Phrase("Transaction Id",smallBoldFont));
			c1.setHorizontalAlignment(Element.ALIGN_CENTER);
			table.addCell(c1);
			//AMOUNT
			c1 = new PdfPCell(new Phrase("Amount",smallBoldFont));
			c1.setHorizontalAlignment(Element.ALIGN_CENTER);
			table.addCell(c1);
			//PAYMENT
			c1 = new PdfPCell(new Phrase("Payment",smallBoldFont));
			c1.setHorizontalAlignment(Element.ALIGN_CENTER);
			table.addCell(c1);
			//APPROVAL
			c1 = new PdfPCell(new Phrase("Approval",smallBoldFont));
			c1.setHorizontalAlignment(Element.ALIGN_CENTER);
			table.addCell(c1);
			//STATUS
			c1 = new PdfPCell(new Phrase("Status",smallBoldFont));
			c1.setHorizontalAlignment(Element.ALIGN_CENTER);
			table.addCell(c1);
			// Marks the first row as a header, which iText repeats at the top of each page the
			// table spans.
			table.setHeaderRows(1);
			
			// An empty list produces a table with only the header row.
			for(int ind=0;ind<trList.size();ind++){
				
				String data="";
				
				//DATE
				String trTime=ToolsConstant.parseTimeUS(trList.get(ind).getTransactionDate());
				String trDate=ToolsConstant.parseDateUS(trList.get(ind).getTransactionDate());
				// Date first, then " - ", then time, both formatted by ToolsConstant from the same
				// transaction date.
				data=""+trDate+" - "+trTime;
				c1 = new PdfPCell(new Phrase(data,smallNormalFont));
				c1.setHorizontalAlignment(Element.ALIGN_CENTER);
				table.addCell(c1);	
				
				//TRANSACTION ID
				data=trList.get(ind).getTransactionId();
				c1 = new PdfPCell(new Phrase(data,smallNormalFont));
				c1.setHorizontalAlignment(Element.ALIGN_CENTER);
				table.addCell(c1);	
						
				//AMOUNT
				data=Tools.getValueFormattedLabel(trList.get(ind).getTotalAmount());
				c1 = new PdfPCell(new Phrase(data,smallNormalFont));
				c1.setHorizontalAlignment(Element.ALIGN_CENTER);
				table.addCell(c1);
				
				//PAYMENT (3 = manual entry, 1 and 2 = swiped, 0 = cash)
				if(trList.get(ind).getPaymentType()==3){		
					String cardName=ToolsConstant.getPaymentMethodName(mContext, trList.get(ind).getPaymentMethod());
					data="Manual "+trList.get(ind).getCardNumber()+" - "+cardName;
				}
				else if(trList.get(ind).getPaymentType()==1){
					String cardName=ToolsConstant.getPaymentMethodName(mContext, trList.get(ind).getPaymentMethod());
					data="Swiped "+trList.get(ind).getCardNumber()+" - "+cardName;
				}
				else if(trList.get(ind).getPaymentType()==2){
					String cardName=ToolsConstant.getPaymentMethodName(mContext, trList.get(ind).getPaymentMethod());
					data="Swiped "+trList.get(ind).getCardNumber()+" - "+cardName;
				}
				else if(trList.get(ind).getPaymentType()==0){
					data="Cash";
				}
				else{
					// Any other payment type is shown as its raw number.
					data=""+trList.get(ind).getPaymentType();
				}
				c1 = new PdfPCell(new Phrase(data,smallNormalFont));
				c1.setHorizontalAlignment(Element.ALIGN_CENTER);
				table.addCell(c1);
						
				//APPROVAL
				if(trList.get(ind).getPaymentType()==0){
					data="";
				}
				else{
					if(!trList.get(ind).getApproval().equals("")){
						data="App # "+trList.get(ind).getApproval();
					}
					else{
						data="DECLINED";
					}
				}
				c1 = new PdfPCell(new Phrase(data,smallNormalFont));
				c1.setHorizontalAlignment(Element.ALIGN_CENTER);
				table.addCell(c1);
				
				//STATUS
				if(trList.get(ind).getStatus()==0){
					data="Proceed";
				}
				else if(trList.get(ind).getStatus()==1){
					data="Refund Requested";
				}
				else if(trList.get(ind).getStatus()==2){
					data="Refunded";
				}
				else{
					data="";
				}
				c1 = new PdfPCell(new Phrase(data,smallNormalFont));
				c1.setHorizontalAlignment(Element.ALIGN_CENTER);
				table.addCell(c1);
				
			}
			subCatPart.add(table);
			
		}

		/**
		 * Each " " paragraph adds one blank line; a number of 0 or less adds nothing.
		 */
		private static void addEmptyLine(Paragraph paragraph, int number) {
			for (int i = 0; i < number; i++) {
				paragraph.add(new Paragraph(" "));
			}
		}


}
