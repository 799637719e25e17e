/*
 * Builds an .xls sheet from a ReportUSAT tree of merchants, devices and per-device transaction
 * lists, and emails it. sendEmailTransactionReport runs on a new thread and writes the workbook to
 * a fixed file in the app's private files directory through createExcel. If that fails it sends
 * nothing. createExcel writes a run-date row, a count row, a header row at index 3 and data rows
 * from index 4 on. sheetIndexRow is the one row cursor; after each createTransactionRecList call
 * it moves forward by that list's size. typeTransaction selects which of each device's four lists
 * are written.
 */
package com.pos.whitelabel.res.data;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.pos.whitelabel.res.util.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class USATTransactionReportGeneratorExcel {
	
	public static final String DIRECTORY_EXTERNAL_ROOT = Environment.getExternalStorageDirectory().toString();
	public static final String DIRECTORY_ROOT = DIRECTORY_EXTERNAL_ROOT + File.separator;
	
	/**
	 * The name is fixed, so each report replaces the previous file at the same path.
	 */
	String fileName="acmepay_report.xls";
	
	Context mContext;
	
	public USATTransactionReportGeneratorExcel(Context context){
		mContext=context;
	}
	
	/**
	 * Returns at once and gives the caller no result. nbTransactions only labels the count row and
	 * is never compared with the rows written. searchCriteria and reportUSAT must not be null.
	 */
	public void sendEmailTransactionReport(final String email,final String searchCriteria,final ReportUSAT reportUSAT,final int nbTransactions,final int typeTransaction){
		
		new Thread(new Runnable() {
		    public void run() {
		    	
		    	File dir = mContext.getFilesDir();
	    		if(!dir.exists()){
	    			dir.mkdirs();
	    		}
	    		
	    		File myFile = new File(dir,fileName); 
	    		
	    		// The sending time goes to the email together with the report's own run date.
	    		long currentTime=System.currentTimeMillis();
	    		
	    		String searchMsg="";
	    		if(!searchCriteria.equals("")){
	    			searchMsg="Search Criteria:\n"+searchCriteria;
	    		}
	    		
	    		// A sheet that could not be written is not sent.
	    		if(!createExcel(myFile,reportUSAT,nbTransactions,typeTransaction)){
	    			return;
	    		}
	    		
	    		Log.e("Report","Report Created Excel");
	    		
	    		//SEND EMAIL
	    		EmailManager emailMgr = new EmailManager(mContext);
	    		emailMgr.sendTransactionReport(email,currentTime,reportUSAT.getRunDate(),searchMsg,myFile,true);
	    		
		    }
		  }).start();
		
	}
	
	public boolean createExcel(File file, ReportUSAT reportUSAT, int nbTrans, int typeTransaction) {
	 
		  // Becomes true only after wb.write finishes without throwing.
		  boolean bResult = false;
		  //new HSSFWorkbook() for generating `.xls` file
		  Workbook wb = new HSSFWorkbook();
		  
		  // There are three fill styles. cshead is for the header row. cswhite and csaqua
		  // alternate on data rows, and cswhite also styles the two summary rows.
		  CellStyle cshead = wb.createCellStyle();
	    cshead.setFillForegroundColor((short)12);
	    cshead.setFillPattern(CellStyle.SOLID_FOREGROUND);
	    CellStyle cswhite = wb.createCellStyle();
	    cswhite.setFillForegroundColor((short)9);
	    cswhite.setFillPattern(CellStyle.SOLID_FOREGROUND);
	    CellStyle csaqua = wb.createCellStyle();
	    csaqua.setFillForegroundColor((short)49);
	    csaqua.setFillPattern(CellStyle.SOLID_FOREGROUND);
	    
	    Sheet sheet1 = wb.createSheet("Report");
	    
	    int sheetIndexRow=0;
	    
	    Row rowrun=sheet1.createRow(sheetIndexRow);
	    
	    Cell c=rowrun.createCell(0);
	    c.setCellValue("Run Date: "+reportUSAT.getRunDate());
	    c.setCellStyle(cswhite);
	    
	    sheetIndexRow++;
	    Row rowtotal=sheet1.createRow(sheetIndexRow);
	    
	    c=rowtotal.createCell(0);
	    // Example: nbTrans 0 or 1 gives "Nb Transaction: 1" style text, and 2 gives "Nb
	    // Transactions: 2".
	    if(nbTrans>1){
	      c.setCellValue("Nb Transactions: "+nbTrans);
	    }
	    else{
	      c.setCellValue("Nb Transaction: "+nbTrans);
	    }
	    c.setCellStyle(cswhite);
	    
	    // The two increments leave row 2 empty between the summary rows and the header at row 3.
	    sheetIndexRow++;
	    sheetIndexRow++;
	    Row row=sheet1.createRow(sheetIndexRow);
	    
	    c=row.createCell(0);
	    c.setCellValue("Merchant");
	    c.setCellStyle(cshead);
	    c=row.createCell(1);
	    c.setCellValue("Device");
	    c.setCellStyle(cshead);
	    c=row.createCell(2);
	    c.setCellValue("Trans Id");
	    c.setCellStyle(cshead);
	    c=row.createCell(3);
	    c.setCellValue("Date");
	    c.setCellStyle(cshead);
	    c=row.createCell(4);
	    c.setCellValue("Card Type");
	    c.setCellStyle(cshead);
	    c=row.createCell(5);
	    c.setCellValue("Card #");
	    c.setCellStyle(cshead);
	    c=row.createCell(6);
	    c.setCellValue("Entry");
	    c.setCellStyle(cshead);
	    c=row.createCell(7);
	    c.setCellValue("Amount");
	    c.setCellStyle(cshead);
	    c=row.createCell(8);
	    c.setCellValue("AP Code");
	    c.setCellStyle(cshead);
	    c=row.createCell(9);
	    c.setCellValue("Settled State");
	    c.setCellStyle(cshead);
	    
	    // The widths follow the header order of columns 0 to 9; POI measures them in 1/256 of a
	    // character width.
	    sheet1.setColumnWidth(0, 7500);
	    sheet1.setColumnWidth(1, 6000);
	    sheet1.setColumnWidth(2, 3000);
	    sheet1.setColumnWidth(3, 3000);
	    sheet1.setColumnWidth(4, 4500);
	    sheet1.setColumnWidth(5, 4000);
	    sheet1.setColumnWidth(6, 2500);
	    sheet1.setColumnWidth(7, 3000);
	    sheet1.setColumnWidth(8, 2500);
	    sheet1.setColumnWidth(9, 4500);
	    
	    // Moves the cursor to row 4, the first data row.
	    sheetIndexRow++;
	    
	    // Rows are grouped by merchant, then by device, then in this order: pending credit,
	    // chargeback, settled credit, refund. Example: with typeTransaction -1 and one device
	    // holding 2 pending credits and 3 refunds, the pending credits go to rows 4 and 5, the
	    // cursor moves to 6, and the refunds fill rows 6 to 8.
	    for(int i=0;i<reportUSAT.getListMerchant().size();i++){
	      ReportUSATMerchant m=reportUSAT.getListMerchant().get(i);
	      for(int j=0;j<m.getListDevice().size();j++){
	        ReportUSATDevice d=m.getListDevice().get(j);
	        
	        //CREATE LINES (typeTransaction -1 = all, 0 = pending credit, 1 = chargeback, 2 = settled credit, 3 = refund)
	        if(d.getListTransactionPendingCredit().size()>0){
	          // A list that is empty, or not selected by typeTransaction, writes no rows and
	          // leaves the cursor where it is.
	          if(typeTransaction==-1||typeTransaction==0){
		          createTransactionRecList(d.getListTransactionPendingCredit(),sheet1,sheetIndexRow,cswhite,csaqua);  
		          sheetIndexRow+=d.getListTransactionPendingCredit().size();
	          }
	        }
          if(d.getListTransactionSettledChargeback().size()>0){
            if(typeTransaction==-1||typeTransaction==1){
              createTransactionRecList(d.getListTransactionSettledChargeback(),sheet1,sheetIndexRow,cswhite,csaqua);  
              sheetIndexRow+=d.getListTransactionSettledChargeback().size();
            }
          }
          if(d.getListTransactionSettledCredit().size()>0){
            if(typeTransaction==-1||typeTransaction==2){
              createTransactionRecList(d.getListTransactionSettledCredit(),sheet1,sheetIndexRow,cswhite,csaqua);  
              sheetIndexRow+=d.getListTransactionSettledCredit().size();
            }
          }
          if(d.getListTransactionSettledRefund().size()>0){
            if(typeTransaction==-1||typeTransaction==3){
              createTransactionRecList(d.getListTransactionSettledRefund(),sheet1,sheetIndexRow,cswhite,csaqua);  
              sheetIndexRow+=d.getListTransactionSettledRefund().size();
            }
          }
	      }
	    }
	    
	    FileOutputStream os = null;
	 
	    try {
	      // The file is written only after every row is built. Any exception is logged instead of
	      // thrown and leaves bResult false.
	      os = new FileOutputStream(file);
	      wb.write(os);
	      Log.w("FileUtils", "Writing file" + file);
	      bResult = true;
	    } catch (IOException e) {
	      Log.w("FileUtils", "Error writing " + file, e);
	    } catch (Exception e) {
	      Log.w("FileUtils", "Failed to save file", e);
	    } finally {
	      // Failures while closing the stream are ignored and do not change the result.
	      try {
	        if (null != os)
	          os.close();
	      } catch (Exception ex) {
	      }
	    }
	 
	    return bResult;
	}
	
	/**
	 * Writes one row per transaction, starting at startRow. The caller must move past
	 * trList.size() rows before the next call, or rows get overwritten.
	 */
	private void createTransactionRecList(List<ReportUSATTransaction> trList,Sheet sheet,int startRow,CellStyle evenRowStyle,CellStyle oddRowStyle){
	    
	    String data="";
	    Cell c;
	    CellStyle csline;
	    // ind holds the absolute sheet row used for striping; it always equals startRow + i.
	    int ind=startRow;
	    
	    for(int i=0;i<trList.size();i++){
	      
	      // Stripes follow the absolute sheet row, so they continue unbroken across lists. With
	      // data starting at row 4, even rows get evenRowStyle and odd rows get oddRowStyle.
	      if(ind%2==0){
	        csline=evenRowStyle;
	      }
	      else{
	        csline=oddRowStyle;
	      }
	      
	      // createRow replaces any row already at that index, which is why the caller must move
	      // its cursor past these rows.
	      Row row=sheet.createRow(startRow+i);
	      
	      //Merchant
	      data=trList.get(i).getMerchantName();
	      c=row.createCell(0);
	      c.setCellValue(data);
	      c.setCellStyle(csline);
	      
	      //Device
	      data=trList.get(i).getDeviceSN();
	      c=row.createCell(1);
	      c.setCellValue(data);
	      c.setCellStyle(csline);
	      
	      //Trans Id
	      data=trList.get(i).getTransId();
	      c=row.createCell(2);
	      c.setCellValue(data);
	      c.setCellStyle(csline);
	      
	      //Trans Date
	      data=trList.get(i).getDate();
	      c=row.createCell(3);
	      c.setCellValue(data);
	      c.setCellStyle(csline);
	      
	      //Card type
	      boolean isManual=false;
	      data=trList.get(i).getCardType();
	      // A card type that contains "Manual" sets the Entry column to Manual and is shown with
	      // its last 15 characters removed. Any other card type is shown unchanged, with Swiped as
	      // the entry.
	      if(data.contains("Manual")){
	        isManual=true;
	        data=data.substring(0,data.length()-15);
	      }
	      c=row.createCell(4);
	      c.setCellValue(data);
	      c.setCellStyle(csline);
	      
	      //Card #
	      data=trList.get(i).getCardNumber();
	      c=row.createCell(5);
	      c.setCellValue(data);
	      c.setCellStyle(csline);
	      
	      //Manual/Swiped
	      if(isManual){
	        data="Manual";
	      }
	      else{
	        data="Swiped";
	      }
	      
	      c=row.createCell(6);
	      c.setCellValue(data);
	      c.setCellStyle(csline);
	      
	      //Amount
	      data=Tools.getValueFormattedLabel(trList.get(i).getAmount());
	      c=row.createCell(7);
	      c.setCellValue(data);
	      c.setCellStyle(csline);
	      
	      //AP Code
	      data=trList.get(i).getApCode();
	      c=row.createCell(8);
	      c.setCellValue(data);
	      c.setCellStyle(csline);
	      
	      //Trans Type
	      int type=trList.get(i).getTransType();
	      
	      // The Settled State label comes from the transaction's own type code, not from the list
	      // it was read from.
	      if(type==0){
	        data="Pending Credit";
	      }
	      else if(type==1){
	        data="Settled Chargeback";
	      }
	      else if(type==2){
	        data="Settled Credit";
	      }
	      else if(type==3){
	        data="Settled Refund";
	      }
	      
	      c=row.createCell(9);
	      c.setCellValue(data);
	      c.setCellStyle(csline);
	      
	      ind++;
	    }

	  }

}
