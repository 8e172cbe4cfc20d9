package lanroza.gpsutils;

import lanroza.LanroZaAppForm;

import ewe.io.File;
import ewe.io.FileOutputStream;
import ewe.io.IOException;
import ewe.io.IOHandle;
import ewe.io.SerialPort;
import ewe.io.SerialPortOptions;
import ewe.io.Stream;
import ewe.sys.Convert;
import ewe.sys.Handle;
import ewe.sys.HandleStoppedException;
import ewe.sys.mThread;
import ewe.ui.EventListener;
import ewe.ui.ReportException;

public class SerialGPSConnection implements Runnable {
    public static final int STATUS_OK =  0;
    public static final int STATUS_GPSLOST =  1;
    public static final int STATUS_NOK = -1;

    public static int BUFFMAX = 1024;
    public static int NBLINESINBUFFER = 8;
    public static int NBSATMAX = 20;
    protected        static final byte[] bGPGGA = "GPGGA".getBytes();
    protected        static final String fGPGGA = "VVCVCIIVVCVCVI";
    protected        static final byte[] bGPRMC = "GPRMC".getBytes();
    protected        static final String fGPRMC = "VCVCVCVVIVCC";
    protected        static final byte[] bGPGSV = "GPGSV".getBytes();
    protected        static final String fGPGSV = "IIIIIIIIIIIIIIIIIII";

    public static  String  logFileName = "tmpGPSLog.txt";
    public static  boolean isLogging   = false;
    public static  boolean isEmulating = true;
    public int debugCounter = 0;
    protected FileOutputStream  outLog;

    public MeasuredPoint currentPoint = new MeasuredPoint();

    public int  status = STATUS_NOK;

    public mThread  reader;
    public SerialPortOptions currentSPO;
    public Stream    inGPS;

    protected ReceiverEvent myPointEvent  = new ReceiverEvent();
    protected ReceiverEvent myStatusEvent = new ReceiverEvent();
    protected EventListener myListener;

    // this creates a serial GPS and connects it to the specified event listener
    // the connection is returned even if an error occured (status == STATUS_NOK)
    public   static SerialGPSConnection getAnActiveSerialGPSConnection(SerialPortOptions spo, EventListener listener) {

        SerialGPSConnection sGC = new SerialGPSConnection(spo, listener);
        sGC.startReading();
        return sGC;
    }


    public SerialGPSConnection(SerialPortOptions spo, EventListener listener){

        currentSPO = spo;
        myListener = listener;

        myPointEvent.type = ReceiverEvent.NEWPOINT;
        myPointEvent.target = currentPoint;

        myStatusEvent.type = ReceiverEvent.STATUSCHANGED;
        myStatusEvent.target = this;
        status = STATUS_NOK;
    }

    public boolean startReading() {
        reader = new mThread(this);
        reader.setPriority(Thread.MIN_PRIORITY);
        reader.start();
        return (status != STATUS_NOK);
    }

    // reads from GPS port - parses the content if any
    public void run() {

        byte[] buff = new byte[BUFFMAX];
        int firstC = 0; //first char to be read to put in the buffer
        int nbCInBuff = 0;
        byte[] bLg = new byte[4];
        boolean isConnected = false;
        int oldStatus = this.status;
        boolean isLogToReopen = false;

        IOHandle readHandle = new IOHandle();
        if (isLogging == true) {
            if (startLog() == false) this.status = STATUS_NOK;
        }

        try{
           while (true) {

                boolean isNotConnected = true;
                debugCounter ++;
                // we are not connected... try to connect again every 2s
                while (isNotConnected == true){
                    try {
                        // release the stream of the lost link before opening a new one
                        if (inGPS != null) inGPS.close();
                        // get a Stream / SerialPort to talk to
                        if (isEmulating == true) {
                            stopLog();
                            isLogging = false;
                            File fLog = new File(logFileName);
                            inGPS = fLog.toReadableStream();
                         }
                        else {
                            inGPS = this.currentSPO.connect();
                            ((SerialPort) inGPS).setFlowControl(1);
                            if (isLogToReopen == true) startLog();
                            isLogToReopen = false;
                         }
                        status = STATUS_OK;
                        isNotConnected = false;
                     }
                     catch (IOException exc) {
                        // not connected now... we'll retry in 2s.
                        status = STATUS_NOK;
                        if (status != oldStatus) {
                            myListener.onEvent(myStatusEvent);  //tell main GUI
                            oldStatus = status;
                        }
                        mThread.sleep(2000);
                    }
                }
                if (status != oldStatus){
                    if (myListener != null)  myListener.onEvent(myStatusEvent);  //tell main GUI
                    oldStatus = status;
                }
                isConnected = true;

                while (isConnected == true){
                    try {
                        int nbC = 0;

                        // get the available bytes - replay records if tagged as simulation
                        if (isEmulating == true) {
                            // Slow down emulation
                            mThread.sleep(1000);
                            // read the length of next record if not yet read
                            if (nbCInBuff == 0) {
                                int nb = inGPS.read(bLg, 0, 4);
                                if (nb <= 0)
                                    throw new IOException("Error reading emulation file : empty");
                                nbCInBuff = Converters.valByteHex(bLg, 0, 4);
                            }
                            // read what remains from current record in the simulation file
                            if ((BUFFMAX - firstC) < nbCInBuff) {
                                nbC = inGPS.read(buff, firstC, (BUFFMAX - firstC));
                            } else {
                                nbC = inGPS.read(buff, firstC, nbCInBuff);
                            }
                            nbCInBuff = nbCInBuff - nbC;
                        }
                        else {
                            try {
                                int numNewLines = NBLINESINBUFFER;
                                int startB = firstC;
                                while (isConnected == true && (numNewLines > 0) && (startB + 1) < BUFFMAX) {

                                    // Start reading from input stream and wait for the transfer
                                    inGPS.readBytes(buff, startB, BUFFMAX - startB, readHandle, false);
                                    if(readHandle.waitOnAny(Handle.Success, 5000)) {
                                        nbC = startB + readHandle.bytesTransferred;
                                        for (int iB = startB; iB < nbC; iB ++) {
                                            if (buff[iB] == '\n') numNewLines --;
                                        }
                                        startB += readHandle.bytesTransferred;
                                    } else {
                                        // we have not received data in 5 s
                                        status = SerialGPSConnection.STATUS_NOK;
                                        LanroZaAppForm.dbgL.addToLog("trans KO\n");
                                        isConnected = false;
                                        if (status != oldStatus){
                                                myListener.onEvent(myStatusEvent);  //tell main GUI
                                                oldStatus = status;
                                        }
                                        nbC = firstC; // we have nothing - just parse existing
                                    }
                                }
                                nbC = nbC - firstC;
                            }
                            catch (HandleStoppedException ex) {
                                status = SerialGPSConnection.STATUS_NOK;
                                isConnected = false;
                                LanroZaAppForm.dbgL.addExceptionToLog(ex);
                                if (status != oldStatus){
                                    myListener.onEvent(myStatusEvent);  //tell main GUI
                                    oldStatus = status;
                                }
                                inGPS.close();
                                stopLog();
                                return;
                            }
                        }

                        // if we have read bytes, parse the buffer to find the sentences
                        if (nbC > 0){
                            // write the buffer section to the log file, together with the number of characters (4 bytes)
                            if (isLogging == true){
                                Converters.intToHexBytes(nbC, bLg, 0, 4);
                                outLog.write(bLg);
                                outLog.write(buff, firstC, nbC);
                            }

                            // parse buffer for the complete NMEA sentences
                            int nbConsummed = parseNMEAContent(buff, firstC + nbC);

                            // move unconummed content to the start of buffer
                            firstC = firstC + nbC - nbConsummed;
                            System.arraycopy(buff, nbConsummed, buff, 0, firstC);
                        }

                    } catch (IOException exc) {
                        // maybe we lost the link... we will retry
                        status = SerialGPSConnection.STATUS_NOK;
                        isConnected = false;
                        LanroZaAppForm.dbgL.addExceptionToLog(exc);
                        if (status != oldStatus){
                            myListener.onEvent(myStatusEvent);  //tell main GUI
                            oldStatus = status;
                        }
                        // close log file if ongoing: it is opened again with the link
                        if (isLogging == true) stopLog();
                        isLogToReopen = isLogging;
                    }

                }
            }
        }
        // if Thread is interrupted go away in peace..
        catch (InterruptedException exc) {
            status = SerialGPSConnection.STATUS_NOK;
            if (isConnected == true) inGPS.close();
            if (status != oldStatus){
                myListener.onEvent(myStatusEvent);  //tell main GUI
                oldStatus = status;
             }
            return;
        }
    }

// this functions parses buffer, tries to get complete NMEA messages and calls the various functions for parsing relevant info
    public int[]   vNMEAInt = new int[20];
    public double[]vNMEAVal = new double[20];
    public char[]  vNMEACar = new char[20];

    public int[]  vSatPRN = new int[NBSATMAX];
    public int[]  vSatAz  = new int[NBSATMAX];
    public int[]  vSatEl  = new int[NBSATMAX];
    public int[]  vSatSNR = new int[NBSATMAX];

    public int parseNMEAContent(byte[] b, int len){

        // idxC scans b for complete exchanges $...*ck
      int idxC = 0, idxStar = -1, idxDollar = -1;
      int idxConsumed = 0;
      byte chkS = 0;
      byte[] bChkS = new byte[2];

      while (idxC < len) {
          // accumulate the check sum of the characters between '$' and '*'
        if ((idxStar < 0) && (idxDollar >= 0) && (b[idxC] != '*'))  chkS ^= b[idxC];
        if (b[idxC] == '$') {
            idxDollar = idxC;
            idxConsumed = idxDollar;
            chkS = 0;
        }
        if (b[idxC] == '*' && idxDollar >= 0) {
            // check sum not yet complete in buffer - keep the sentence for next time
            if ((len - idxC) <= 2) return idxDollar;
              idxStar = idxC;
              idxConsumed = idxStar + 2;
              if (isCheckSumOK(chkS, b, idxC + 1)) analyseNMEAValues(b,idxDollar+1,idxStar-1);
              idxStar = -1;
              idxDollar = -1;
          }
          idxC++;
      }
      if (idxDollar < 0) idxConsumed = idxC;
      return idxConsumed;
    }

    public void analyseNMEAValues (byte[] b, int iSt, int iEnd) {

        // test the exchange idxStr to check we are interrested in this exchange
        boolean flGPGGA = true, flGPRMC = true, flGPGSV = true;

        for (int idxC =  0; idxC < bGPGGA.length; idxC ++) {
          if (bGPGGA[idxC] != b[idxC+iSt]) {
            flGPGGA = false;
          }
            if (bGPRMC[idxC] != b[idxC+iSt]) {
            flGPRMC = false;
            }
            if (bGPGSV[idxC] != b[idxC+iSt]) {
            flGPGSV = false;
            }

        }

        // parse for position information - UTC time, Lat, Lon, number of Sat in Solution, FixQual, hDOP, GeoidShift
        if (flGPGGA == true) {
            // decode and copy the relevant values
            Converters.parseCSVSentence(fGPGGA, b, iSt + bGPGGA.length + 1, iEnd, vNMEAVal, vNMEAInt, vNMEACar);

            if (vNMEAInt[0] != 0) {
               if (status == SerialGPSConnection.STATUS_GPSLOST) {
                    status = SerialGPSConnection.STATUS_OK;
                    myListener.onEvent(myStatusEvent);
                }
                if (currentPoint.time != vNMEAVal[0]) { //test if new time point
                    currentPoint.initialise();
                    currentPoint.time = vNMEAVal[0];
                    currentPoint.computeTime();
                }
                currentPoint.lat  = Converters.nMEA2Deg(vNMEAVal[1]);
                if (vNMEACar[0] == 'S') currentPoint.lat = -currentPoint.lat;
                currentPoint.lon = Converters.nMEA2Deg(vNMEAVal[2]);
                if (vNMEACar[1] == 'W') currentPoint.lon = -currentPoint.lon;
                currentPoint.satsInSolution = vNMEAInt[1];
                currentPoint.hDOP = vNMEAVal[3];
                currentPoint.altSeaLevel = vNMEAVal[4];
                currentPoint.altGeoid = vNMEAVal[5];

                if (currentPoint.heading >= 0) myListener.onEvent(myPointEvent);
            } else {
                //we have got some info from the GPS but no postion at hands
                currentPoint.time = vNMEAVal[0];
                currentPoint.computeTime();
                if (status == SerialGPSConnection.STATUS_OK) {
                    status = SerialGPSConnection.STATUS_GPSLOST;
                    myListener.onEvent(myStatusEvent);
                }
                else //tell main GUI to update now
                    myListener.onEvent(myPointEvent);
            }
        }

        // parse for movement information, and re-use any data available - solution time, Lat, Lon, Speed, Heading, Date, varMagnetic
        if (flGPRMC == true) {
            Converters.parseCSVSentence(fGPRMC, b, iSt + bGPGGA.length + 1, iEnd, vNMEAVal, vNMEAInt, vNMEACar);

            if (vNMEACar[0] != 'V') {
                if (status == SerialGPSConnection.STATUS_GPSLOST) {
                    status = SerialGPSConnection.STATUS_OK;
                    myListener.onEvent(myStatusEvent);
                }
                if (currentPoint.time != vNMEAVal[0]) { //test if new time point
                    currentPoint.initialise();
                    currentPoint.time = vNMEAVal[0];
                    currentPoint.computeTime();
                }
                currentPoint.speed = vNMEAVal[3] * 1.852; //(knots to km/h
                currentPoint.heading = vNMEAVal[4];
                currentPoint.date = vNMEAInt[0];
                currentPoint.computeTime();

                if (currentPoint.altSeaLevel > 0) myListener.onEvent(myPointEvent);
            } else if (status == SerialGPSConnection.STATUS_OK) {
                status = SerialGPSConnection.STATUS_GPSLOST;
                myListener.onEvent(myStatusEvent);
            }
        }

        // parse for GPS satellite position (az, el) and signal strength (SNR)
        if (flGPGSV == true) {
            Converters.parseCSVSentence(fGPGSV, b, iSt + bGPGGA.length + 1, iEnd, vNMEAVal, vNMEAInt, vNMEACar);

            // wipe all sat data if new sequence
            if (vNMEAInt[1] == 1) for (int idx = vSatPRN.length - 1; idx >=0; idx--) vSatPRN[idx] = -1;

            // fill in sat data for sequence
            if (vNMEAInt[1] >= 1 && vNMEAInt[1] <= (vSatPRN.length + 3) / 4) {
                int nbSatInSentence = (vNMEAInt[2] - (vNMEAInt[1] -1) * 4);
                if (nbSatInSentence > 4) nbSatInSentence = 4;

                int idxV = nbSatInSentence * 4 + 3 - 1;
                int idxS = nbSatInSentence +(vNMEAInt[1] - 1) * 4 -1;
                for (; idxS >= (vNMEAInt[1] - 1) * 4 ; idxS--) {
                    if (idxS >= vSatPRN.length) {
                        idxV -= 4;
                        continue;
                    }
                    vSatSNR[idxS] = vNMEAInt[idxV]; idxV--; //signal strength
                    vSatAz [idxS] = vNMEAInt[idxV]; idxV--; //azimuth
                    vSatEl [idxS] = vNMEAInt[idxV]; idxV--; //elevation
                    vSatPRN[idxS] = vNMEAInt[idxV]; idxV--; //sat nbr
                }
            }
        }
    }

    public void close() {
        //stop the reader thread
        if (reader != null)   reader.interrupt();
        //close GPS Log
        stopLog();
    }

    // method to start logging - opens the GPS logging file
    public boolean startLog(){
        try {
            outLog = new FileOutputStream(SerialGPSConnection.logFileName, true);
            isLogging = true;
        } catch (IOException exc ){
            new ReportException(exc, "Error starting to log GPS data", null, false).execute();
            isLogging = false;
        }
        return(isLogging);
    }

    // method to stop logging - closes the GPS logging file
    public void stopLog(){
        try {
            if (isLogging == true && outLog != null) outLog.close();
        } catch (IOException exc ){
            new ReportException(exc, "Error stopping to log GPS data", null, false).execute();
        }
    }

    //compute and check for validity the check sum
    public boolean isCheckSumOK(int valChk, byte[] charChk, int idxChk) {
        return (valChk == Converters.valByteHex(charChk, idxChk, 2));
    }


    public static SerialPortOptions getPortOptionsFromString(String sO) {
        SerialPortOptions forSPO = new SerialPortOptions();
        int iD  = sO.indexOf("{name=") + "{name=".length();
        int iE  = sO.indexOf(",", iD);
        forSPO.portName = sO.substring(iD, iE);
        iD  = sO.indexOf("rate=",iE) + "rate=".length();
        iE  = sO.indexOf(",",iD);
        forSPO.baudRate = Integer.parseInt(sO.substring(iD,iE));
        iD  = sO.indexOf("bits=",iE) + "bits=".length();
        iE  = sO.indexOf(",",iD);
        forSPO.bits     = Integer.parseInt(sO.substring(iD,iE));
        iD  = sO.indexOf("parity=",iE) + "parity=".length();
        iE  = sO.indexOf(",",iD);
        forSPO.parity   = Integer.parseInt(sO.substring(iD,iE));
        iD  = sO.indexOf("stop=",iE) + "stop=".length();
        iE  = sO.indexOf("}",iD);
        forSPO.stopBits = Integer.parseInt(sO.substring(iD,iE));
        return forSPO;
    }
 
    public static SerialPortOptions getDefaultPortOptions() {
        SerialPortOptions spo = new SerialPortOptions();
        spo.portName = "COM6:";
        spo.baudRate = 4800;
        spo.bits     = 8;
        spo.parity   = 0;
        spo.stopBits = 1;
        return spo;
    }

    public static String getPortOptionsAsString(SerialPortOptions forSPO) {
        StringBuffer sb = new StringBuffer();
        sb.append("{name=");
        sb.append(forSPO.portName);
        sb.append(",rate=");
        sb.append(Convert.formatInt(forSPO.baudRate));
        sb.append(",bits=");
        sb.append(Convert.formatInt(forSPO.bits));
        sb.append(",parity=");
        sb.append(Convert.formatInt(forSPO.parity));
        sb.append(",stop=");
        sb.append(Convert.formatInt(forSPO.stopBits));
        sb.append("}");
        return sb.toString();        
    }

    public String getUTCFromGPS(){
        return(Converters.formatUTC(currentPoint.time));
    }

    public void setListener (EventListener list) {
        myListener = list;
    }
}
