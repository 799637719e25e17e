/*
 * Decodes messages from a card reader and printer and keeps a small queue of receipt lines.
 * translateMessage records the second byte as the command. If the first byte is the frame start,
 * it sends swipe frames through parseSwipedCardData, reads a PIN and key serial from PIN frames,
 * and only logs the other commands. translateCardData turns the three-track array into seven card
 * fields and posts them to the handler given at construction. getLineToPrint takes lines one at a
 * time from the front of messagesToPrint. The amount helpers convert between dotted decimal text
 * and an int with the point removed.
 */
package com.pos.whitelabel.device.cardreader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pos.whitelabel.MyApplication;
import com.pos.whitelabel.device.cardreader.util.ByteConvert;
import com.pos.whitelabel.device.cardreader.util.PocketPos;
import com.pos.whitelabel.device.cardreader.util.Transfers;
import com.pos.whitelabel.res.Index;
import com.pos.whitelabel.res.Logging;

import java.util.List;
import java.util.Locale;
import java.util.Vector;

@SuppressLint("DefaultLocale")
public class CardReaderBlueBamboo
{
    public static final char CONTROL_A = 0;
    public static int TWENTY_SECONDS = 10000;
    public static final String BAD_SWIPE="Please Swipe again. Card Read Error. Possible Scratched Card.";
    public static final String BAD_SWIPE_TIMEOUT="Swipe Card timeout.";
    public static final String PORT_UNAVAILABLE="Please Check Connection Settings. Make sure that your printer is power on and your phone's bluetooth is on. Please Try again. If Problem Persists, restart the application.";
    public static final String PORT_UNAVAILABLE1="Please Check Connection Settings. Try again. If Problem Persists, restart the application.";
    public static final char EOT = 4; // End of Transmission
    public static final char BS = 8; // Backspace
    public static final char HT = 9; // Horizental Tab
    public static final char LF = 10; // Linefeed
    public static final char VT = 11; // Vertical Tab
    public static final char FF = 12; // Formfeed
    public static final char CR = 13; // Carriage Return
    public static final char SO = 14; // Shift Out
    public static final char SI = 15; // Shift In
    public static final char XON = 17; // Device Control1 XON for flow
                                        // control
    public static final char XOFF = 19; // Device Control3 XOFF for flow control
    public static final char ESC = 27; // Escape
    public static final char M = 77;
    public static final char V = 118; // Char v
    public static final char PERCENTAGE_SIGN = 37; // %
    public static final char QUESTION_MARK_SIGN = 63; // ?
    public static final char ALPHA = 100; // d
    public static final char A = 65;
    public static final char B = 66;
    public static final char C = 67;
    public static final char D = 68;
    public static final char E = 69;
    public static final int END_OF_FILE = -1; 
    
    // auxiliary port constants
    public static final char AUXON = 18; // auxiliary port on (CTRL-R)
    public static final char AUXOFF = 21; // auxiliary port off (CTRL-U)
    
    public static final int MAX_LENGTH =300;
	Context mContext;
    /**
     * Receives the CARD_SWIPED message from translateCardData, so it must be non-null before that
     * method is called.
     */
    Handler mHandler;
    // Constructor
    public CardReaderBlueBamboo(Context ctx, Handler handler)
    {
        this.mContext = ctx;
        this.mHandler = handler;
    }

    /**
     * Set from byte 1 of every message of two or more bytes given to translateMessage, even when
     * byte 0 is not the frame start; lastCommand changes only through setLastCommand.
     */
    private int command;
    private int lastCommand;
    
    /**
     * Lines waiting to print, taken from the front by getLineToPrint; setMessagesToPrint swaps in
     * the caller's own Vector.
     */
    private Vector<String> messagesToPrint = new Vector<String>();
	
    /**
     * Both flags start true; printerReady changes through setPrinterReady.
     */
    boolean printSucceed = true; 
    boolean printerReady = true;

    // From Magstripe reader

    public String[] translateMessage(byte[] message)
    {

        // Byte 1 is the command, so anything shorter returns null before the command field is
        // touched.
        if (message == null || message.length < 2)
        {
            return null;
        }

        // A Java byte is signed, so command bytes above 0x7F widen to negative ints: 0x9D is 157,
        // and 157 - 256 gives -99, which is why the last branch below tests -99.
        byte command = message[1];
        setCommand(command);

        String [] toBeReturned = null;
        if (message != null && message.length > 1)
        {
            // Only frames whose first byte is the frame start are decoded; for any other message
            // the method returns null with the command already stored.
            if (message[0] == Transfers.FRAME_START) // 0xC0
            {
                if (message[1] == PocketPos.FRAME_MSR) // MSR data
                {
                    // The resulting text is read by parseSwipedCardData as a series of records,
                    // each a track id, a length and the track data.
                    String trackData = Transfers.parseMSRData(message);

                    try
                    {

                        toBeReturned = parseSwipedCardData(trackData);

                    }
                    catch (Exception e)
                    {
                        // A bad length field or a record that runs past the end throws inside the
                        // parser; it is printed here and the method returns null instead of
                        // throwing.
                        e.printStackTrace();
                    }
                }
                else if (message[1] == 77) // PIN data
                {
                    // The PIN payload is read as a PIN length byte, that many PIN bytes, a key
                    // serial length byte, then the key serial bytes.
                    byte[] pinData = Transfers.getResponseData(message);

                    if (pinData == null)
                    {
                        Log.e("PIN Data", "pinData == null.");
                    }
                    else
                    {
                        Log.e("PIN Data", "pinData length=" + pinData.length);
                    }

                    // -1 marks a missing or empty payload; because the byte is signed, a length
                    // byte above 127 also comes out negative and fails the next check.
                    int pinLen = (pinData != null && pinData.length > 0) ? pinData[0] : -1;

                    String pin = "";
                    String ksn = "";

                    // The PIN bytes and the key serial length byte after them must all lie inside
                    // the payload: with 22 bytes and pinLen 8, 9 < 22 passes, the PIN is bytes 1
                    // to 8 and the key serial length sits at byte 9.
                    if (pinLen >= 0 && pinLen + 1 < pinData.length)
                    {
                        byte[] pinBuffer = new byte[pinLen];
                        System.arraycopy(pinData, 1, pinBuffer, 0, pinLen);
                        pin = ByteConvert.buf2StringWithoutSpace(pinBuffer, 0, pinLen);
                        pin = pin.toUpperCase(Locale.US);
                    }
                    else
                    {
                        Log.e("PIN Error", "Pin is error");
                    }

                    // Read only when the PIN bounds passed; otherwise -1, which fails the next
                    // check.
                    int ksnLen = (pinLen >= 0 && pinLen + 1 < pinData.length) ? pinData[pinLen + 1] : -1;

                    Log.e("KeyLen", "keyLen=" + ksnLen);

                    // At least two key serial bytes are needed because the first two are left out
                    // below, and all of them must fit: continuing the example, a length of 12
                    // gives 8 + 2 + 12 = 22 <= 22, so bytes 10 to 21 are copied.
                    if (ksnLen >= 2 && pinLen + 2 + ksnLen <= pinData.length)
                    {
                        byte[] ksnBuffer = new byte[ksnLen];
                        System.arraycopy(pinData, pinLen + 2, ksnBuffer, 0, ksnLen);

                        // Passes offset 2 and length ksnLen - 2, so the first two key serial bytes
                        // are left out of the text; the 12-byte example yields text from its last
                        // 10 bytes.
                        ksn = ByteConvert.buf2StringWithoutSpace(ksnBuffer, 2, ksnLen - 2);
                        ksn = ksn.toUpperCase(Locale.US);
                    }
                    else
                    {
                        Log.e("PIN Error", "keySerialNumber is error");
                    }

                    String[] stringsPin = {pin, ksn};
                    

                }
                else if (command == 6) // 0x06
                {
                    // The other recognised commands are only logged through the debug setting;
                    // they change nothing beyond the stored command, and the method returns null
                    // for them.
                    Logging.writeLogInfo(
                            MyApplication.debug,
                            "BB",
                            "Swipe BB : FRAME_ACK received" + command);
                }
                else if (command == 21) // 0x15
                {
                    Logging.writeLogInfo(
                            MyApplication.debug,
                            "BB",
                            "Swipe BB : FRAME_NACK received" + command);
                }
                else if (command == 5)// 0x05
                {
                    Logging.writeLogInfo(
                            MyApplication.debug,
                            "BB",
                            "Swipe BB : FRAME_ENQ received" + command);
                }
                else if (command == PocketPos.FRAME_PRINT_DATA) // 0x44
                {
                    Logging.writeLogInfo(
                            MyApplication.debug,
                            "BB",
                            "Swipe BB : FRAME_PRINT_DATA received" + command);
                }
                else if (command == 83) // 0x53
                {
                    Logging.writeLogInfo(
                            MyApplication.debug,
                            "BB",
                            "Swipe BB : RESPONSE_STATUS received" + command);
                }
                else if (command == PocketPos.FRAME_MSR) // 0x48 = 72
                {
                    Logging.writeLogInfo(
                            MyApplication.debug,
                            "BB",
                            "Swipe BB : FRAME_PRINT_DATA_MSR received" + command);// 0x48
                }
                else if (command == 81) // 0x51
                {
                    Logging.writeLogInfo(
                            MyApplication.debug,
                            "BB",
                            "Swipe BB : RESPONSE_FRAME_QUERY_STATUS received" + command);
                }
                else if (command == 4) // 0x04
                {
                    Logging.writeLogInfo(
                            MyApplication.debug,
                            "BB",
                            "Swipe BB : RESPONSE_EOT received" + command);
                }
                else if (command == 3) // 0x03
                {
                    Logging.writeLogInfo(
                            MyApplication.debug,
                            "BB",
                            "Swipe BB : RESPONSE_ETX received" + command);
                }
                else if (command == 76) // 0x4C
                {
                    Logging.writeLogInfo(
                            MyApplication.debug,
                            "BB",
                            "Swipe BB : RESPONSE_FRAME_DL received" + command);
                }
                else if (command == 77) // 0x4D
                {
                    Logging.writeLogInfo(
                            MyApplication.debug,
                            "BB",
                            "Swipe BB : RESPONSE_FRAME_PIN received" + command);
                }
                else if (command == 78) // 0x4E
                {
                    Logging.writeLogInfo(
                            MyApplication.debug,
                            "BB",
                            "Swipe BB : RESPONSE_FRAME_SMARTCARD_READ received" + command);
                }
                else if (command == -99) // 0x9D
                {
                    Logging.writeLogInfo(
                            MyApplication.debug,
                            "BB",
                            "Swipe BB : RESPONSE_FRAME_GET_PRINTER_INFO received" + command);
                }
            }
        }
        // Non-null only for a swipe frame whose track text parsed with both track 1 and track 2
        // non-empty.
        return toBeReturned;

    }
    
    /**
     * Walks the text record by record, so it throws on a truncated record or a non-numeric length;
     * translateMessage catches that.
     */
    public String[] parseSwipedCardData(String trackData)
    {
        String trackOne = "";
        String trackTwo = "";
        String trackThree = "";
        // Offset of the next unread character; each record moves it by 1 + 4 + the record's
        // length.
        int processedoffset= 0;
        int datalen = trackData.length();
        char trackid;
        String trackinfo;
        int ilen;
        
        // Each track: 1 char id, 4 digit length, then the track data
        while (processedoffset < datalen)
        {
            trackid = trackData.charAt(processedoffset++);
            // The length is four decimal digits: for "10005ABCDE" the id is '1', ilen is 5, the
            // data is "ABCDE" and the offset ends at 10.
            ilen = Integer.parseInt(trackData.substring(processedoffset, processedoffset+4));     
            processedoffset+=4;         
            trackinfo = trackData.substring(processedoffset, processedoffset+ilen);
            processedoffset +=ilen;
            // Records with other ids are skipped but their data is still consumed; a repeated id
            // overwrites the earlier value for that track.
            if ( trackid == '1' )
            {
                trackOne = trackinfo;
                Logging.writeLogError(MyApplication.debug, "Card Swiped", "trackOne length=" + trackOne.length());
            }
            else if ( trackid == '2' )
            {
                trackTwo = trackinfo;
                Logging.writeLogError(MyApplication.debug, "Card Swiped", "trackTwo length=" + trackTwo.length());
            }
            else if ( trackid == '3' )
            {
                trackThree = trackinfo;              
                Logging.writeLogError(MyApplication.debug, "Card Swiped", "trackThree length=" + trackThree.length());
            } 
        }  
    
        // Joined only so its length can be logged.
        String track123 = trackOne + trackTwo + trackThree;        
        Logging.writeLogError(MyApplication.debug, "Card Swiped", "Card Track Complet, length : " + track123.length());
        
        String[] trackArray = null;
        
		// Track 3 may be empty, but a missing track 1 or track 2 makes the whole result null.
		if(trackOne.equals("") || trackTwo.equals(""))
		{			
			// Errors
			return trackArray;
		}
		// translateCardData reads these by position: 0 is track 1, 1 is track 2, 2 is track 3.
		trackArray = new String[3];
		trackArray[0] = trackOne;
		trackArray[1] = trackTwo;
		trackArray[2] = trackThree;
		// Returning the tracks !
		return trackArray;
    }

    /**
     * Needs an array whose first two elements are non-null track strings; it returns nothing and
     * reports its result only through mHandler. The parameter is reassigned later, so the caller's
     * array is left unchanged.
     */
    public void translateCardData(String[] toBeReturned)
    {
        ////////////////////////////////////////////////////////////////////
        ////////////////////////// SOME Initialising ///////////////////////
        ////////////////////////////////////////////////////////////////////
        String cardHolderName = "";
        String cardNumber = "";
        String expiryMonth = "";
        String expiryYear = "";
        String additionalNumber = "";
        // Nothing below assigns the CVV or zip, so both are sent as empty strings.
        String cvvNumber = "";
        String zipCode = "";
        ////////////////////////////////////////////////////////////////////////////////////////////////////////

        // Track 1 from the Magnetic Stripe
        String cardTrack1 = toBeReturned[0];

        // Track 2 from the Magnetic Stripe
        String cardTrack2 = toBeReturned[1];

        String separator = "=";

     

        // Track 2 is split at '=' into the card number and the expiry plus extra data.
        int indexSeparator = cardTrack2.indexOf(separator);

        if (indexSeparator != -1)
        {
            // Starting at 1 drops the first character. For ";1234=9912999?" the separator is at 5
            // and the number is "1234".
            cardNumber = cardTrack2.substring(1, indexSeparator);
            // Needs more than four characters after '='; otherwise the expiry and extra data stay
            // empty while the number is kept. In the example the year is "99", the month "12", and
            // the extra data is "999", with the last character dropped.
            if (cardTrack2.length() > indexSeparator + 5)
            {
                expiryYear = cardTrack2.substring(indexSeparator + 1, indexSeparator + 3);
                expiryMonth = cardTrack2.substring(indexSeparator + 3, indexSeparator + 5);
                additionalNumber = cardTrack2.substring(indexSeparator + 5, cardTrack2.length() - 1);
            }
        }

        // Card Holder Name
        separator = "^";

        // The holder name lies between the first and second '^' of track 1; without a second '^'
        // it stays empty.
        int indexSeparator1 = cardTrack1.indexOf(separator);

        if (indexSeparator1 != -1)
        {
            int indexSeparator2 = cardTrack1.indexOf(separator, indexSeparator1 + 1);
            if (indexSeparator2 != -1)
            {
                cardHolderName = cardTrack1.substring(indexSeparator1 + 1, indexSeparator2);
            }

            // Trailing spaces are removed one at a time, so "LAST/FIRST   " becomes "LAST/FIRST";
            // the i > 1 bound always keeps the first character.
            int i = cardHolderName.length();
            boolean loop = true;
            while (i > 1 && loop)
            {
                String last = cardHolderName.substring(i - 1, i);
                if (last.equals(" "))
                {
                    cardHolderName = cardHolderName.substring(0, cardHolderName.length() - 1);
                    i--;
                }
                else
                {
                    loop = false;
                }
            }
        }

        // The receiver of CARD_SWIPED reads these seven fields by position: name, number, month,
        // year, extra data, CVV, zip.
        toBeReturned = new String[7];
        toBeReturned[0] = cardHolderName;
        toBeReturned[1] = cardNumber;
        toBeReturned[2] = expiryMonth;
        toBeReturned[3] = expiryYear;
        toBeReturned[4] = additionalNumber;
        toBeReturned[5] = cvvNumber;
        toBeReturned[6] = zipCode;

        if (toBeReturned != null)
        {
            // On a encore un peu de pg pour la validation
            // de la carte, on continue
            if (toBeReturned.length >= 6)
            {
                // arg1 names the device type and arg2 is -1; the bundle carries the plain fields
                // under CARD_DATA and null under CARD_DATA_ENCRYPTED.
                Message msg = mHandler.obtainMessage(Index.CARD_SWIPED, Index.DEVICE_TYPE_CARD_READER_BLUETOOTH_BB_P25, -1);
                Bundle bundle = new Bundle();
                bundle.putStringArray(Index.CARD_DATA, toBeReturned);
                bundle.putStringArray(Index.CARD_DATA_ENCRYPTED, null);
                msg.setData(bundle);
                mHandler.sendMessage(msg);
            }
            else
            // Erreur de lecture!!!
            {
                mHandler.obtainMessage(Index.CARD_SWIPED_ERROR_PARSING, Index.DEVICE_TYPE_CARD_READER_BLUETOOTH_BB_P25, -1).sendToTarget();
            }
        }

    }

    /**
     * Returns and removes the first queued line; Vector.elementAt throws
     * ArrayIndexOutOfBoundsException when the queue is empty, so callers must check its size
     * first.
     */
    public String getLineToPrint()
    {
		return divideReceipt(getMessagesToPrint());
    }
    
    
    private String divideReceipt(Vector<String> datas)
    {
        String toBeReturned = datas.elementAt(0);
        datas.removeElementAt(0);
        setMessagesToPrint(datas);
        return toBeReturned;
    }
    
    public void createWelcomeReceipt(String driverName)
    {
        // Replaces the whole queue with five fixed lines, each starting with a newline and padded
        // with spaces.
        setMessagesToPrint(welcomeReceipt(driverName));
    }
    
    private Vector<String> welcomeReceipt(String driverName)
    {
        Vector<String> toBeReturned = new Vector<String>();
        toBeReturned.addElement("\n              ");
        toBeReturned.addElement("\nWelcome       ");
        toBeReturned.addElement("\n              ");
        toBeReturned.addElement("\n              ");
        toBeReturned.addElement("\n              ");
        return toBeReturned;
    }
    
    public void setMessagesToPrint(Vector<String> messagesToPrint)
    {
        // Keeps the given Vector itself, so later calls to getLineToPrint also remove lines from
        // the caller's Vector.
        this.messagesToPrint = messagesToPrint;
    }

    public Vector<String> getMessagesToPrint()
    {
        return messagesToPrint;
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////// FORMAT AND PRINTING ///////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    
    @SuppressLint("DefaultLocale")
    public int resizeGetIntFromDouble(String chaineRetouch)
    {
        // Removes the point and parses what is left: "12.50" gives 1250, but "1.5" gives 15, so
        // the input must already have two decimals. Text without a point throws
        // StringIndexOutOfBoundsException, which is not caught here.
        String chaineBeforeDash = chaineRetouch.substring(0, chaineRetouch.indexOf("."));
        String chaineAfterDash = chaineRetouch.substring(chaineRetouch.indexOf(".") + 1, chaineRetouch.length());
        return Integer.parseInt(chaineBeforeDash + chaineAfterDash);
    }
    
    // Amount
    public String resizeStringDouble(String chaineRetouchFrom)
    {
        String chaineRetouch = "";
        try
        {
            // Makes the fraction exactly two digits by padding or by cutting without rounding, and
            // pads a one-digit whole part to two: "5.5" becomes "05.50", "12.349" becomes "12.34".
            // A whole part of three or more digits leaves the text as given, so "123.4" stays
            // "123.4".
            chaineRetouch = ("" + chaineRetouchFrom);
            String chaineAfterDash = chaineRetouch.substring(chaineRetouch.indexOf(".") + 1, chaineRetouch.length());
            
            if (chaineAfterDash.length() == 1)
            {
                chaineAfterDash += "0";
            }
            
            if (chaineAfterDash.length() > 2)
            {
                chaineAfterDash = chaineAfterDash.substring(0, 2);
            }
            
            String chaineBeforeDash = chaineRetouch.substring(0, chaineRetouch.indexOf("."));
            
            if (chaineBeforeDash.length() == 1)
            {
                chaineRetouch = "0" + chaineBeforeDash + "." + chaineAfterDash;
                
            }
            
            if (chaineBeforeDash.length() == 2)
            {
                chaineRetouch = chaineBeforeDash + "." + chaineAfterDash;
            }
            
        }
        catch (Exception e)
        {
            
        }
        
        return ("" + chaineRetouch);
        
    }
    
    // Amount
    public int resizeDoubleGetInt(String chaineRetouch)
    {
        // Like resizeGetIntFromDouble, but any failure, such as a missing point or a non-digit,
        // gives 0: "7.05" gives 705, but "7.5" gives 75, so pass it through resizeStringDouble
        // first ("07.50" gives 750).
        int finalInt = 0;
        
        try
        {
            
            String chaineBeforeDash = chaineRetouch.substring(0, chaineRetouch.indexOf("."));
            String chaineAfterDash = chaineRetouch.substring(chaineRetouch.indexOf(".") + 1, chaineRetouch.length());
            
            finalInt = Integer.parseInt(chaineBeforeDash + chaineAfterDash);
        }
        catch (Exception e)
        {
            
        }
        
        return finalInt;
        
    }
    
    public void setCommand(int command)
    {
        this.command = command;
    }
    
    public int getCommand()
    {
        return command;
    }
    
    /**
     * Stored only by callers; nothing in this class copies command into it.
     */
    public void setLastCommand(int command)
    {
        lastCommand = command;
    }
    
    public int getLastCommand()
    {
        return lastCommand;
    }
    
    public void setPrinterReady(boolean val)
    {
        printerReady = val;
    }
    
    public boolean isPrinterReady()
    {
        return printerReady;
    }
    
    public boolean isPrinterSucceed()
    {
        return printSucceed;
    }
    
    /**
     * Joins every entry of messageToPrint into one string and adds it as one element to
     * messageReady, then returns that same list. Despite its indentation, the add runs once after
     * the loop, and an empty messageToPrint adds "".
     */
    public List<String> prepareReceipt(List<String> messageReady, List<String> messageToPrint)
    {
        String receipt = "";
        for (int i = 0; i < messageToPrint.size(); i++)
            receipt += messageToPrint.get(i);

            messageReady.add(receipt);

        return messageReady;
    }

}
