/*
 * Builds a contract PDF on a background thread, hands it to EmailManager for sending, then deletes
 * it. createPDF writes the sections in a fixed order: metadata, a title line, a two-column table
 * of ContractEntry rows, then two signature sections that each start on a new page. Every section
 * helper adds to the same open iText Document, and createPDF closes it. Errors inside the PDF
 * build are logged instead of thrown. The boolean result decides whether the email step runs. All
 * instance methods read the shared mContext, and the fonts are static and only read.
 */
package com.pos.whitelabel.res.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Environment;

import com.elvero.lib.ProcessingProvider;
import com.itextpdf.text.BadElementException;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;
import com.pos.whitelabel.res.Logging;
import com.pos.whitelabel.res.ToolsConstant;
import com.pos.whitelabel.res.util.AppPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;

public class ContractGenerator {

	/**
	 * Static fonts shared by all instances and threads; nothing here changes them after class
	 * load.
	 */
	private static Font titleFont = new Font(Font.FontFamily.TIMES_ROMAN, 18, Font.BOLD);
	private static Font smallBoldFont = new Font(Font.FontFamily.TIMES_ROMAN, 12, Font.BOLD);
	private static Font smallNormalFont = new Font(Font.FontFamily.TIMES_ROMAN, 12, Font.NORMAL);

	/**
	 * Resolved once when the class loads.
	 */
	public static final String DIRECTORY_EXTERNAL_ROOT = Environment.getExternalStorageDirectory().toString();
	/**
	 * Storage root with a trailing separator, so a file name can be appended directly.
	 */
	public static final String DIRECTORY_ROOT = DIRECTORY_EXTERNAL_ROOT + File.separator;
	
	/**
	 * A fixed name, so each run writes over whatever file of that name is still in the directory.
	 */
	String fileName = "acmepay_contract.pdf";
	/**
	 * Supplies the files directory, the debug-logging flag, the demo-mode check and the email
	 * step, and is used from the background thread.
	 */
	Context mContext;
	
	public ContractGenerator(Context ctx){
		
		mContext = ctx;
		
	}

	/**
	 * Returns at once and reports nothing to the caller: the PDF build, the email and the delete
	 * all run on a new thread started here.
	 */
	public void sendContractFile(final List<ContractEntry> ceList, final String txt1, final byte[] signature1, final Location locSignature1, final String txt2, final byte[] signature2, final Location locSignature2) {
		
		Thread thread = new Thread(new Runnable() {
	      public void run() {
	    	  
	    	  	// The app's own files, which other apps can't read.
	    	  	File directory = mContext.getFilesDir();
				
				// getFilesDir normally returns an existing directory; this makes sure of it before
				// the output stream creates the file.
				if(!directory.exists()){
					directory.mkdirs();
				}

				File myFile = new File(directory, fileName);
				// One timestamp feeds both the PDF title and the email step, so both show the same
				// time.
				long currentTime = System.currentTimeMillis();
				
				// Runs on this same thread, so the document is closed before the email step
				// starts.
				// A contract that could not be written completely is not sent.
				if (createPDF(myFile, currentTime, ceList, txt1, signature1, locSignature1, txt2, signature2, locSignature2)) {
			        EmailManager emMan = new EmailManager(mContext);
			        emMan.sendContractFile(currentTime, myFile, true);
				}
		        
		        // Runs whether or not createPDF succeeded, so a failed or partial file is removed
		        // too; a failed delete is ignored.
		        try{
		        	myFile.delete();
		        } catch(Exception e){
		        }
	      }
		});

	    thread.start();
		
	}
	
	/**
	 * Any exception is logged and not rethrown; the result tells whether the whole contract was
	 * written.
	 */
	public boolean createPDF(File file, long currentTime, List<ContractEntry> ceList, String txt1, byte[] signature1, Location locSignature1, String txt2, byte[] signature2, Location locSignature2){
		
		// A4 pages. The writer must be attached before open(), and close() in finally runs on
		// every path, including after an exception.
		Document document = new Document(PageSize.A4);
		boolean written = false;
	    
		try {
			// Creates the file or truncates an existing one; if that fails, the IOException branch
			// logs it and false is returned.
			FileOutputStream fOut = new FileOutputStream(file);
			
			PdfWriter.getInstance(document, fOut);
	        document.open();
	        
	        addMetaData(document);
	        addTitlePage(document, currentTime);
			
			addContent(document, ceList);
			
			// Each signature section starts on its own page, so a successful contract has at least
			// three pages.
			document.newPage();
			
			addImageTab(document, "Personal Guarantee", txt1, signature1, locSignature1, true);
			
			document.newPage();
			
			addImageTab(document, "Authorization", txt2, signature2, locSignature2, true);
			// Reached only if no step above threw.
			written = true;
			
		} catch (DocumentException de) {
			// Errors are logged under separate tags by kind. Runtime errors, such as a null list
			// or an undecodable signature, land in the last branch.
			Logging.writeLogError(AppPreferences.isDebuggingEnabled(mContext), "PDF 1", "DocumentException:" + de);
		} catch (IOException ioException) {
			Logging.writeLogError(AppPreferences.isDebuggingEnabled(mContext), "PDF 2", "ioException:" + ioException);
		} catch (Exception e) {
			Logging.writeLogError(AppPreferences.isDebuggingEnabled(mContext), "PDF 3", "Exception:" + e);
		} finally {
			document.close();
		}
		return written;
	}
 
	private void addMetaData(Document document) {
		document.addTitle("Acmepay Contract");
        document.addSubject("Acmepay Contract");
        document.addKeywords("Acmepay, Contract, Account, Android");
        document.addAuthor("Acmepay");
        document.addCreator("Acmepay");
	}

	/**
	 * Builds one heading line and one blank line after it. Example: in demo mode, the title is
	 * "DEMO " followed by the app title and currentTime formatted as a US date and time; otherwise
	 * the prefix is absent.
	 */
	private void addTitlePage(Document document, long currentTime)
        throws DocumentException {
        Paragraph preface = new Paragraph();
        
        preface.setFont(titleFont);
        
        String title = "";
        
        if(ProcessingProvider.isUsingDemoMode(mContext)){
        	title += "DEMO ";
        }
        
        title += "Acmepay - Contract - " + ToolsConstant.parseDateAndTimeUS(currentTime);
        
        preface.add(title);
        
        addEmptyLine(preface, 1);
        
        document.add(preface);
    }
	
	/**
	 * Adds a caption paragraph followed by two blank lines, then the image centred below it. If
	 * iText cannot read the bytes, only the caption is added and nothing is thrown.
	 */
	private void addImage(Document document, String name, byte[] imageByte)
	        throws DocumentException {
		
		Paragraph image = new Paragraph();
		image.setFont(smallNormalFont);
		image.add(name);
        addEmptyLine(image, 2);
        document.add(image);
        
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // imageByte must be non-null. If the bytes do not decode, decodeByteArray returns null and
        // the compress call throws a NullPointerException.
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length);
        // Re-encodes to PNG so iText always gets one format; PNG is lossless, so the quality value
        // of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        Image myImg = null;
        
        try {
        	myImg = Image.getInstance(stream.toByteArray());
        } catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        if(myImg != null){
	        myImg.setAlignment(Image.MIDDLE);
	        document.add(myImg);
        }
        
    }
	
	/**
	 * Puts the data table inside one paragraph, with two blank lines before it and two after,
	 * below the title.
	 */
	private void addContent(Document document, List<ContractEntry> ceList)
	        throws DocumentException {
		
	    Paragraph paragraph = new Paragraph("");
	    
	    addEmptyLine(paragraph, 2);
	    
	    createContractDataList(paragraph, ceList);
	    
	    addEmptyLine(paragraph, 2);

	    document.add(paragraph);
	}
	
	/**
	 * Produces a table with a bold, centred Data and Value header, then one row per entry in list
	 * order. An empty list gives a header-only table.
	 */
	private void createContractDataList(Paragraph paragraph, List<ContractEntry> ceList) throws BadElementException {
		
		PdfPTable table = new PdfPTable(2);
		
		String data = "Data";
		PdfPCell cell = new PdfPCell(new Phrase(data, smallBoldFont));
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		table.addCell(cell);
		
		data = "Value";
		cell = new PdfPCell(new Phrase(data, smallBoldFont));
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		table.addCell(cell);
		
		// Marks the first row as the header, so iText repeats it on each page the table spans.
		table.setHeaderRows(1);
		
		for(int i=0; i<ceList.size(); i++){
			
			data = ceList.get(i).getContractName();
			cell = new PdfPCell(new Phrase(data, smallNormalFont));
			cell.setHorizontalAlignment(Element.ALIGN_CENTER);
			table.addCell(cell);
			
			data = ceList.get(i).getContractValue();
			cell = new PdfPCell(new Phrase(data, smallNormalFont));
			cell.setHorizontalAlignment(Element.ALIGN_CENTER);
			table.addCell(cell);
			
		}
		
		paragraph.add(table);
		
	}
	
	/**
	 * Same as the captioned variant, but adds only the image.
	 */
	private void addImage(Document document, byte[] imageByte)
			throws DocumentException {

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		Bitmap bitmap = BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		Image myImg = null;

		try {
			myImg = Image.getInstance(stream.toByteArray());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (myImg != null) {
			myImg.setAlignment(Image.MIDDLE);
			document.add(myImg);
		}

	}
	
	/**
	 * Builds a one-column table with three rows: a borderless bold heading, the text in a boxed
	 * cell, and a last row holding the signature image or the text again.
	 */
	private void addImageTab(Document document, String message, String txt, byte[] imageByte, Location loc, boolean addEmptyLine)
	        throws DocumentException {
		
		Paragraph paragraph = new Paragraph("");
	    // createPDF always passes true, so each signature section starts with two blank lines.
	    if(addEmptyLine){
	    	addEmptyLine(paragraph, 2);
	    }
	    
	    PdfPTable table = new PdfPTable(1);
		
		// Example: a location at 40.5 / -73.9 turns "Authorization" into "Authorization ( 40.5 /
		// -73.9 )". With a null location, the heading stays as passed.
		if(loc != null){
			message += " ( " + loc.getLatitude() + " / " + loc.getLongitude() + " )";
		}
		
		PdfPCell cell = new PdfPCell(new Phrase(message, smallBoldFont));
		cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
		// A zero border makes the heading read as a label above the boxed text.
		cell.setBorderWidth(0);
		table.addCell(cell);
		
		PdfPCell cell2 = new PdfPCell(new Phrase(txt, smallNormalFont));
		cell2.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
		table.addCell(cell2);
		
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Same decoding rules as in addImage: a null or undecodable array throws here, and
        // createPDF catches it, so the contract is not sent.
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        Image myImg = null;
        
        try {
        	myImg = Image.getInstance(stream.toByteArray());
        } catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        // The signature image replaces the text cell; without an image the text cell is added again
        if(myImg != null){
	        myImg.setAlignment(Image.MIDDLE);
        	cell2 = new PdfPCell(myImg);
        }
        
        // Centres whichever cell ends up in the last row, the image or the repeated text.
        cell2.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        
        table.addCell(cell2);
		
		paragraph.add(table);
		
		document.add(paragraph);
	}

	/**
	 * Each pass adds a paragraph holding a single space; a number of zero or less adds nothing.
	 */
	private static void addEmptyLine(Paragraph paragraph, int number) {
	    for (int i = 0; i < number; i++) {
	      paragraph.add(new Paragraph(" "));
	    }
	}
	
}
