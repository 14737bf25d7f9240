/*
 * Reads card data from a local smart card reader and writes it to the service properties; most
 * capabilities, properties and methods reject the call with JPOS_E_ILLEGAL. The working path is
 * getCardInfo in interface mode 1. It picks one of two getKiccCardInfo variants, which write to
 * connectivityManager and then feed the bytes polled from the shared response queue through the
 * same KICC_STEP state machine. A complete data block goes to setKiccCardInfo, which splits it and
 * stores track 2, card number and due date in LocalSmartCardRWProperties, where getTrack2,
 * getCardNumber and getCardDueDate read them. When a read times out or a card is rejected,
 * cancelKiccCardInfo runs the same parser over its own exchange.
 */
package com.fenvilia.services.localsmartcardrw;

import com.bixolon.commonlib.common.BXLHelper;
import com.bixolon.commonlib.log.LogService;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import jpos.JposConst;
import jpos.JposException;

public class LocalSmartCardRWService18 extends LocalSmartCardRWBaseService implements jpos.services.LocalSmartCardRWService18{

	/**
	 * Log tag passed to every LogService call in this class.
	 */
	private final static String TAG = LocalSmartCardRWService18.class.getSimpleName();
	
	/* public interface */

	/* ************************************************************************************************************************************************************************** */
	/* Capability Item */
	/* ************************************************************************************************************************************************************************* */
	@Override
	public boolean getCapCardErrorDetection() throws JposException {
		// This and the other unsupported members raise JposException with JPOS_E_ILLEGAL rather
		// than returning a default, so a caller probing capabilities must catch the exception
		// instead of reading a value.
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
	}

	@Override
	public int getCapInterfaceMode() throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
	}

	@Override
	public int getCapIsoEmvMode() throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
	}

	@Override
	public int getCapPowerReporting() throws JposException {
		
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
		
	}

	@Override
	public int getCapSCPresentSensor() throws JposException {
		
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
		
	}

	@Override
	public int getCapSCSlots() throws JposException {
		
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
		
	}

	@Override
	public boolean getCapStatisticsReporting() throws JposException {
		
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
		
	}

	@Override
	public int getCapTransmissionProtocol() throws JposException {
		
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
		
	}

	@Override
	public boolean getCapUpdateStatistics() throws JposException {
		
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
		
	}

	/* ************************************************************************************************************************************************************************** */
	/* Other Item */
	/* ************************************************************************************************************************************************************************** */

	@Override
	public int getDataCount() throws JposException {
		
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
		
	}

	@Override
	public boolean getDataEventEnabled() throws JposException {
		
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
		
	}
	
	@Override
	public void setDataEventEnabled(boolean dataEventEnabled) throws JposException {
		
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
		 
	}

	@Override
	public int getInterfaceMode() throws JposException {
		
		// InterfaceMode is the one mode property kept here; it lives in LocalSmartCardRWProperties
		// and decides whether getCardInfo reads a card at all (only value 1 does).
		return ((LocalSmartCardRWProperties)getProperties()).getInterfaceMode();
		
	}
	
	/**
	 * Stores the value without a range check; any value other than 1 makes both getCardInfo
	 * overloads throw JPOS_E_ILLEGAL.
	 */
	@Override
	public void setInterfaceMode(int interfaceMode) throws JposException {
		
		((LocalSmartCardRWProperties)getProperties()).setInterfaceMode(interfaceMode);

	}

	
	@Override
	public int getIsoEmvMode() throws JposException {
		
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
		
	}

	@Override
	public void setIsoEmvMode(int isoEmvMode) throws JposException {
		
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
		
	}

	@Override
	public int getOutputID() throws JposException {
		
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
		
	}

	@Override
	public int getPowerNotify() throws JposException {
		
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
		
	}

	@Override
	public void setPowerNotify(int powerNotify) throws JposException {
		
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
		 
	}

	@Override
	public int getPowerState() throws JposException {
		
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
		
	}

	@Override
	public int getSCPresentSensor() throws JposException {
		
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
		
	}

	@Override
	public int getSCSlot() throws JposException {
		
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
		
	}
	
	@Override
	public void setSCSlot(int scSlot) throws JposException {
		
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
		 
	}

	@Override
	public boolean getTransactionInProgress() throws JposException {
		
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
		
	}

	@Override
	public int getTransmissionProtocol() throws JposException {
		
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
		
	}

	/* ************************************************************************************************************************************************************************** */
	/* Method */
	/* ************************************************************************************************************************************************************************** */
	
	@Override
	public void beginInsertion(int timeout) throws JposException {
		
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");

	}

	@Override
	public void beginRemoval(int timeout) throws JposException {
		
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");

	}

	@Override
	public void clearInput() throws JposException {
		
		// Drops every buffered response from the queue that the card-reading parsers poll, so
		// bytes left from an earlier exchange are not parsed as the start of the next one.
		getResponseQueue().clear();

	}

	@Override
	public void clearOutput() throws JposException {
		
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");

	}

	@Override
	public void endInsertion() throws JposException {
		
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");

	}

	@Override
	public void endRemoval() throws JposException {
		
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");

	}

	@Override
	public void readData(int debitPower, int[] pPluged, String[] apBuffer) throws JposException {
		
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");

	}

	@Override
	public void resetStatistics(String pStatisticsBuffer) throws JposException {
		
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");

	}

	@Override
	public void retrieveStatistics(String[] pasStatisticsBuffer) throws JposException {
		
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");

	}

	@Override
	public void updateStatistics(String sStatisticsBuffer) throws JposException {
		
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");

	}

	@Override
	public void writeData(int debitLine, int data, String apData) throws JposException {
		
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");

	}
	
	public void setPowerControl(boolean powerControl) throws JposException {
		
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
		
	}

	/**************************************************************************************
	 * cardReading
	 **************************************************************************************/
	
	enum KICC_STEP{
		/**
		 * Parser states in frame order. STEP_BXL discards the first five bytes whatever their
		 * value, STEP_STX waits for byte 2, and STEP_LEN reads a two-byte length, high byte first.
		 * STEP_CNT, STEP_CMD, STEP_GOC and STEP_FNC each skip one byte, STEP_DAT collects length
		 * minus 6 bytes, and STEP_ETX waits for byte 3. STEP_RST marks a frame whose closing byte
		 * arrived, STEP_END a finished read and STEP_ERR a rejected frame.
		 */
		STEP_BXL,
		STEP_STX,
		STEP_LEN,
		STEP_CNT,
		STEP_CMD,
		STEP_GOC,
		STEP_FNC,
		STEP_DAT,
		STEP_ETX,
		STEP_RST,
		STEP_END,
		STEP_ERR
	}
	
	/**
	 * Reads one card within timeout seconds: clears the stored fields, writes to
	 * connectivityManager, then polls the response queue in 2-second waits and feeds every byte
	 * through the KICC_STEP parser. Parser state is kept in locals across polls, so a frame may
	 * arrive split over several queue messages. Returns true only after the closing byte (and, for
	 * module version 1, the extra confirmation) has arrived; a rejected frame, a timeout, an
	 * interruption or a NullPointerException gives false.
	 */
	private boolean getKiccCardInfo(int timeout) {

		KICC_STEP step		= KICC_STEP.STEP_BXL;
    	// responseLength holds the two-byte length; isBXLFlag stays 1 until the high length byte
    	// is read; bxlCount and stxCount count skipped header bytes and 6 bytes; resDataIndex is
    	// the next free slot in cardInfo.
    	int responseLength 	= 0;
    	long timeCount		= 0;
    	int isBXLFlag       = 1;
    	int bxlCount 		= 0;
    	int stxCount		= 0;
    	int resDataIndex	= 0;
    	int responseLenHi	= 0;
    	byte[] cardInfo		= null;
   
    	((LocalSmartCardRWProperties)getProperties()).setTrack2(null);
		((LocalSmartCardRWProperties)getProperties()).setCardNumber(null);
		((LocalSmartCardRWProperties)getProperties()).setCardDueDate(null);
		
 
    	try  {
        	
    		// Starts the exchange, then the deadline clock, so timeCount is measured from after
    		// this write and not from method entry.
    		connectivityManager.write(new byte[]{});
			timeCount = System.currentTimeMillis();
	    	
    		loop1:
    		while(true) {
        		
				// poll returns null after 2 seconds with nothing queued, and the loop condition
				// then skips parsing. The deadline is only checked after each poll, so a read can
				// run up to about 2 seconds past timeout.
				byte[] responseMessage =  getResponseQueue().poll(2, TimeUnit.SECONDS);
				
				loop2:
				for (int i = 0; responseMessage != null && i < responseMessage.length; i++) {
					// Java bytes are signed, so values 128..255 arrive as -128..-1; only the
					// length bytes are shifted back to 0..255, while the small marker values 2, 6,
					// 21 and 3 compare equal either way.
					int data = responseMessage[i];
        			
        			///////////////////////////////////////////////////////////////
    				// BXL
    				///////////////////////////////////////////////////////////////
    				if(step == KICC_STEP.STEP_BXL) {
    				    // The counter is reset so that a later return to STEP_BXL skips five more
    				    // bytes.
    				    if((++bxlCount) == 5) {
    				        step = KICC_STEP.STEP_STX;
    				        bxlCount = 0;
    				    }
    				///////////////////////////////////////////////////////////////
    				// STX
    				///////////////////////////////////////////////////////////////
    				} else if(step == KICC_STEP.STEP_STX) {
    				    
    				    // Bytes other than 2, 6 and 21 are ignored here, so the parser keeps
    				    // waiting for the start byte.
    				    if(data == 2) {
    				        step = KICC_STEP.STEP_LEN;
        				} else if(data == 6) {
        				    // stxCount counts every 6 byte since its last reset, not only
        				    // consecutive ones; the third one sends the parser back to STEP_BXL to
        				    // skip another five bytes.
        				    if((++stxCount) == 3) {
        				        step = KICC_STEP.STEP_BXL;
        				        stxCount = 0;
        				    }
        				} else if(data == 21) {
        				    // A 21 byte in place of the start byte fails the read through the
        				    // error check after the step chain.
        				    step = KICC_STEP.STEP_ERR;
        				}
        				
    				///////////////////////////////////////////////////////////////
    				// LEN
    				///////////////////////////////////////////////////////////////
    				} else if(step == KICC_STEP.STEP_LEN) {
    				    if(isBXLFlag == 1) {
    				        // Restores the unsigned value before it becomes the high length byte,
    				        // e.g. -1 becomes 255.
    				        if(data < 0) data = data + 256;
                            responseLenHi  = data;
                            isBXLFlag = 0;
    				    } else {

                            if(data < 0) data = data + 256;
                            // Example: high byte 0x01 and low byte -12 (244 after correction) give
                            // (1 << 8) | 244 = 500, so cardInfo gets 494 bytes.
                            responseLength = (responseLenHi << 8) | data;
                            // A length below 6 would give a negative buffer size, and a length
                            // above 4096 is refused; both end in STEP_ERR, which the check after
                            // the step chain turns into false.
                            if(responseLength < 6 || responseLength > 4096) {
                                LogService.LogE(2, TAG, "Invalid Length : " + responseLength);
                                step = KICC_STEP.STEP_ERR;
                            } else {
                                // Six of the counted bytes are not stored, so the buffer holds
                                // responseLength - 6 bytes. A length of exactly 6 gives an empty
                                // buffer, and the first byte reaching STEP_DAT then fails the
                                // bounds check.
                                cardInfo = new byte[responseLength - 6];
        				        step = KICC_STEP.STEP_CNT;
                            }
    				    }
    				///////////////////////////////////////////////////////////////
    				// CNT
    				///////////////////////////////////////////////////////////////
    				} else if(step == KICC_STEP.STEP_CNT) {
                        // CNT, CMD, GOC and FNC each consume one byte without looking at it.
                        step = KICC_STEP.STEP_CMD;
            		///////////////////////////////////////////////////////////////
    				// CMD
    				///////////////////////////////////////////////////////////////
    				} else if(step == KICC_STEP.STEP_CMD) {
                        step = KICC_STEP.STEP_GOC;
    				///////////////////////////////////////////////////////////////
    				// GOC
    				///////////////////////////////////////////////////////////////
    				} else if(step == KICC_STEP.STEP_GOC) {
                        step = KICC_STEP.STEP_FNC;
    				///////////////////////////////////////////////////////////////
    				// FNC
    				///////////////////////////////////////////////////////////////
    				} else if(step == KICC_STEP.STEP_FNC) {
                        step = KICC_STEP.STEP_DAT;
        			///////////////////////////////////////////////////////////////
    				// DATA
    				///////////////////////////////////////////////////////////////
    				} else if(step == KICC_STEP.STEP_DAT) {
					    // Fails the read when cardInfo is missing or has no free slot left,
					    // instead of indexing past it.
					    if(cardInfo == null || resDataIndex >= cardInfo.length) {
					        LogService.LogE(2, TAG, "---> [KICC] Invalid card data!!");
					        return false;
					    }
					    cardInfo[resDataIndex++] = (byte)data;
					    // Once the last data byte is stored, cardInfo[0] decides the outcome. A
					    // value of 0 or 2 stores the fields and waits for byte 3. A value of 243
					    // (compared unsigned, since the signed byte is -13) returns false without
					    // a cancel. Any other value logs a fallback, runs cancelKiccCardInfo and
					    // returns false.
					    if(resDataIndex == (responseLength - 6)) {
							if((cardInfo[0] == 0) || (cardInfo[0] == 2)) {
								// The fields are stored before the closing byte is seen; if a
								// timeout follows instead, cancelKiccCardInfo nulls the same
								// properties again.
								setKiccCardInfo(cardInfo);
								step = KICC_STEP.STEP_ETX;
							} else if((cardInfo[0] & 0xFF) != 243) {
		            			LogService.LogE(2, TAG, "Card FallBack!!");
								
		            			cancelKiccCardInfo();
								return false;
							} else {
								return false;
							}
						}
    				///////////////////////////////////////////////////////////////
    				// ETX
    				///////////////////////////////////////////////////////////////
    				} else if(step == KICC_STEP.STEP_ETX) {
					    // Other bytes after the data are ignored; on 3 the rest of this queue
					    // message is dropped by leaving the byte loop.
					    if(data == 3) {
					        step = KICC_STEP.STEP_RST;
					        break loop2;
					    }
    				}
        			
    				///////////////////////////////////////////////////////////////
    				// Error
    				///////////////////////////////////////////////////////////////
        			if(step == KICC_STEP.STEP_ERR) {
        			    // Reached through a 21 start byte or a bad length; returns without calling
        			    // cancelKiccCardInfo.
        			    LogService.LogE(2, TAG, "---> [KICC] Invalid card data!!");
        				return false;
        			}
				}
				
    			// Handled after the byte loop, so the confirmation exchange never interleaves with
    			// parsing of the frame.
    			if(step == KICC_STEP.STEP_RST) {
    			    
	    			LogService.LogD(2, TAG, "Success card reading!!");
	    			
	    			// Module version 1 needs one more exchange: a write, then a reply within 3
	    			// seconds that is exactly the two bytes 79 and 75. A match ends with one more
	    			// write and success; any other reply, or none, ends with a write and false.
	    			if(((LocalSmartCardRWProperties)getProperties()).getIcCardModulVersion() == 1) {
						connectivityManager.write(new byte[]{});
	    				byte[] getVersion = getResponseQueue().poll(3, TimeUnit.SECONDS);
	    				
	    				// Check ICMV version data
	    				if(getVersion != null && getVersion.length == 2 && getVersion[0] == 79 && getVersion[1] == 75) {
	    					connectivityManager.write(new byte[]{});
	    				    step = KICC_STEP.STEP_END;
	    				} else {
	    				    
	    				    // Card Read Cancel
	    				    connectivityManager.write(new byte[]{});
	    					return false;
	    				}
	    			} else {

	    			    step = KICC_STEP.STEP_END;
	    			}
    			}
    			
    			// Only STEP_END leaves the polling loop normally; every other outcome returns from
    			// inside it.
    			if(step == KICC_STEP.STEP_END) {
					break loop1;
    			}
    			
				long nowTimeCount = System.currentTimeMillis();
				// timeout is in seconds and the elapsed time in milliseconds, so a timeout of 10
				// allows 10000 ms; on expiry cancelKiccCardInfo runs before the read fails.
				if(nowTimeCount - timeCount > timeout*1000) {
					LogService.LogE(2, TAG, "Card reading timeout!!");
					cancelKiccCardInfo();
					return false;
				}
    		}
    	} catch (InterruptedException e) {
			// Interruption and NullPointerException (for example from a null response queue) both
			// end the read as a failure after printing the stack trace.
			e.printStackTrace();
			return false;
    	} catch (NullPointerException e) {
			e.printStackTrace();
			return false;
		}

		return true;
    }
	
	/**
	 * Retrying variant that makes up to tryCount + 1 attempts; tryCount 2 gives attempts 0, 1 and
	 * 2, each with fresh parser locals and an emptied queue. A rejected frame or a timeout calls
	 * cancelKiccCardInfo and moves on to the next attempt. Success returns true at once; a
	 * fallback card or a failed confirmation returns false at once. A negative tryCount makes no
	 * attempt and returns false.
	 */
	private boolean getKiccCardInfo(int timeout, int tryCount) {

    	((LocalSmartCardRWProperties)getProperties()).setTrack2(null);
		((LocalSmartCardRWProperties)getProperties()).setCardNumber(null);
		((LocalSmartCardRWProperties)getProperties()).setCardDueDate(null);
    	
 		int retry = 0;
 		while (retry <= tryCount) {

			KICC_STEP step = KICC_STEP.STEP_BXL;
			int responseLength = 0;
			long timeCount = 0;
			int isBXLFlag = 1;
			int bxlCount = 0;
			int stxCount = 0;
			int resDataIndex = 0;
			int responseLenHi = 0;
			
			byte[] cardInfo = null;
			
			// Clearing at the start of each attempt keeps bytes from the previous attempt or its
			// cancel exchange out of this parser. A null queue skips the clear and is then caught
			// as a NullPointerException at the first poll.
			if (getResponseQueue() != null)
				getResponseQueue().clear();
			
			try {
			    
				connectivityManager.write(new byte[]{});
				timeCount = System.currentTimeMillis();
				
				// Once set, blErrFlag makes the attempt call cancelKiccCardInfo and go on to the
				// next attempt instead of polling further.
				boolean blErrFlag = false;

				loop1: while (true) {
				    
					byte[] responseMessage = getResponseQueue().poll(2, TimeUnit.SECONDS);

					loop2: for (int i = 0; responseMessage != null && i < responseMessage.length; i++) {
						int data = responseMessage[i];

						// ////////////////////////////////////////////////////////////
						// BXL
						// ////////////////////////////////////////////////////////////
						if (step == KICC_STEP.STEP_BXL) {
						    
							if ((++bxlCount) == 5) {
							    
								step = KICC_STEP.STEP_STX;
								bxlCount = 0;
							}
							// ////////////////////////////////////////////////////////////
							// STX
							// ////////////////////////////////////////////////////////////
						} else if (step == KICC_STEP.STEP_STX) {
						    
							if (data == 2) {
							    
								step = KICC_STEP.STEP_LEN;
							} else if (data == 6) {
							    
								if ((++stxCount) == 3) {
									step = KICC_STEP.STEP_BXL;
									stxCount = 0;
								}
							} else if (data == 21) {
								step = KICC_STEP.STEP_ERR;
								// Unlike the single-attempt variant, a 21 start byte marks the
								// attempt for cancel and retry rather than ending the read.
								blErrFlag = true;
							}

							// ////////////////////////////////////////////////////////////
							// LEN
							// ////////////////////////////////////////////////////////////
						} else if (step == KICC_STEP.STEP_LEN) {

							if (isBXLFlag == 1) {

								if (data < 0)
									data = data + 256;
								responseLenHi = data;
								isBXLFlag = 0;
							} else {

								if (data < 0)
									data = data + 256;

								responseLength = (responseLenHi << 8) | data;

								// Length 검증
								if (responseLength < 6 || responseLength > 4096) {
									LogService.LogE(2, TAG, "Invalid Length : " + responseLength);
									step = KICC_STEP.STEP_ERR;
									break loop2;
								}


								cardInfo = new byte[responseLength - 6];
								step = KICC_STEP.STEP_CNT;

								resDataIndex = 0;
							}

							// ////////////////////////////////////////////////////////////
							// CNT
							// ////////////////////////////////////////////////////////////
						} else if (step == KICC_STEP.STEP_CNT) {
							step = KICC_STEP.STEP_CMD;
							// ////////////////////////////////////////////////////////////
							// CMD
							// ////////////////////////////////////////////////////////////
						} else if (step == KICC_STEP.STEP_CMD) {
							step = KICC_STEP.STEP_GOC;
							// ////////////////////////////////////////////////////////////
							// GOC
							// ////////////////////////////////////////////////////////////
						} else if (step == KICC_STEP.STEP_GOC) {
							step = KICC_STEP.STEP_FNC;
						
							// ////////////////////////////////////////////////////////////
							// FNC
							// ////////////////////////////////////////////////////////////
						} else if (step == KICC_STEP.STEP_FNC) {
							step = KICC_STEP.STEP_DAT;
							// ////////////////////////////////////////////////////////////
							// DATA
							// ////////////////////////////////////////////////////////////
						} else if (step == KICC_STEP.STEP_DAT) {

							// 배열 범위 검증
							if (cardInfo == null || resDataIndex >= cardInfo.length) {
								step = KICC_STEP.STEP_ERR;
								break loop2;
							}

							cardInfo[resDataIndex++] = (byte) data;
							if (resDataIndex == (responseLength - 6)) {
								// Same outcome rule as the single-attempt variant, except that a
								// leading 243 byte now marks the attempt failed, so it is
								// cancelled and retried instead of ending the read.
								if ((cardInfo[0] == 0)
									|| (cardInfo[0] == 2)) {
									setKiccCardInfo(cardInfo);
									step = KICC_STEP.STEP_ETX;
								} else if ((cardInfo[0] & 0xFF) != 243) {
									LogService.LogE(2, TAG, "Card FallBack!!");

									cancelKiccCardInfo();
									return false;
								} else {
									blErrFlag = true;
									break loop2;
								}
							}
							// ////////////////////////////////////////////////////////////
							// ETX
							// ////////////////////////////////////////////////////////////
						} else if (step == KICC_STEP.STEP_ETX) {
							if (data == 3) {
								step = KICC_STEP.STEP_RST;
								break loop2;
							}
						}
						
						// ////////////////////////////////////////////////////////////
						// Error
						// ////////////////////////////////////////////////////////////
						if (step == KICC_STEP.STEP_ERR) {
							LogService.LogE(2, TAG, "---> [KICC] Invalid card data!!");
							blErrFlag = true;
							break loop2;
						}
						
					}

					// Checked once per queue message, after all of its bytes have been parsed or
					// the byte loop was left early.
					if(blErrFlag) {
						cancelKiccCardInfo();
						break loop1;
					} else {
						if (step == KICC_STEP.STEP_RST) {
							LogService.LogD(2, TAG, "Success card reading!!");

							if (((LocalSmartCardRWProperties) getProperties())
									.getIcCardModulVersion() == 1) {

								// ICMV 수신
								connectivityManager.write(new byte[]{});
								// Same confirmation exchange as the single-attempt variant; a
								// mismatch returns false at once without using the remaining
								// attempts.
								byte[] getVersion = getResponseQueue().poll(3, TimeUnit.SECONDS);

								// ICMV 결과 확인
								if (getVersion != null && getVersion.length == 2
										&& getVersion[0] == 79 && getVersion[1] == 75) {
									connectivityManager.write(new byte[]{});
									step = KICC_STEP.STEP_END;
								} else {
									// Card Read Cancel
									connectivityManager.write(new byte[]{});
									return false; // 즉시 종료
								}
							} else {
								step = KICC_STEP.STEP_END;
							}
						}

						// step 이 KICC_STEP.STEP_END 인 경우
						if (step == KICC_STEP.STEP_END) {
							// 성공으로 종료(즉시종료)
							return true;
						}

						long nowTimeCount = System.currentTimeMillis();
						// On expiry the attempt is cancelled. The last attempt returns false;
						// earlier ones leave loop1, so retry grows and the next attempt starts
						// with a fresh deadline.
						if (nowTimeCount - timeCount > timeout * 1000) {
							LogService.LogE(2, TAG, "Card reading timeout!! (" + (retry+1) + "/" + tryCount + ")");
							cancelKiccCardInfo();
							
							// 실패로 종료(즉시종료)
							if (retry == tryCount) {
								return false;
							}
							break loop1;
						}
					}
				}
			} catch (InterruptedException e) {
				// Restores the interrupt flag so the caller can still see the interruption, then
				// leaves the retry loop and the method returns false.
				Thread.currentThread().interrupt();
				e.printStackTrace();
				break;

			} catch (NullPointerException e) {
				e.printStackTrace();
				break;
			}
			retry++;
		}
		return false;
	}
	
	/**
	 * Clears the stored card fields, writes to connectivityManager and parses the reply with the
	 * same KICC_STEP state machine, polling in 1-second waits under a fixed 3000 ms deadline.
	 * Returns true only when a frame whose first data byte is 0 ends with byte 3. Any other first
	 * data byte, a 21 start byte, a bad length, an interruption, a NullPointerException or the
	 * deadline gives false.
	 */
	private boolean cancelKiccCardInfo() {

		KICC_STEP step		= KICC_STEP.STEP_BXL;
		
    	int responseLength 	= 0;
    	long timeCount		= 0;
    	int isBXLFlag       = 1;
    	int bxlCount 		= 0;
    	int stxCount		= 0;
    	int resDataIndex	= 0;
    	int responseLenHi	= 0;
    	byte[] cardInfo		= null;
   
    	((LocalSmartCardRWProperties)getProperties()).setTrack2(null);
		((LocalSmartCardRWProperties)getProperties()).setCardNumber(null);
		((LocalSmartCardRWProperties)getProperties()).setCardDueDate(null);
		
    	try {
    	    
    		connectivityManager.write(new byte[]{});
			timeCount = System.currentTimeMillis();
	    	
    	    while(true) {
    	        
				// The 1-second wait lets the 3000 ms deadline below be checked about once a
				// second.
				byte[] responseMessage =  getResponseQueue().poll(1, TimeUnit.SECONDS);
				
				for (int i = 0; responseMessage != null && i < responseMessage.length; i++) {
					int data = responseMessage[i];
        			
        			///////////////////////////////////////////////////////////////
    				// BXL
    				///////////////////////////////////////////////////////////////
    				if(step == KICC_STEP.STEP_BXL) {
    				    if((++bxlCount) == 5) {
    				        step = KICC_STEP.STEP_STX;
    				        bxlCount = 0;
    				    }
    				///////////////////////////////////////////////////////////////
    				// STX
    				///////////////////////////////////////////////////////////////
    				} else if(step == KICC_STEP.STEP_STX) {
    				    
    				    if(data == 2) {
    				        step = KICC_STEP.STEP_LEN;
        				} else if(data == 6) {
        				    if((++stxCount) == 3) {
        				        step = KICC_STEP.STEP_BXL;
        				        stxCount = 0;
        				    }
        				} else if(data == 21) {
        				    step = KICC_STEP.STEP_ERR;
        				}
        				
    				///////////////////////////////////////////////////////////////
    				// LEN
    				///////////////////////////////////////////////////////////////
    				} else if(step == KICC_STEP.STEP_LEN) {
    				    if(isBXLFlag == 1) {
    				        if(data < 0) data = data + 256;
                            responseLenHi  = data;
                            isBXLFlag = 0;
    				    } else {

                            if(data < 0) data = data + 256;
                            responseLength = (responseLenHi << 8) | data;
                            if(responseLength < 6 || responseLength > 4096) {
                                LogService.LogE(2, TAG, "Invalid Length : " + responseLength);
                                step = KICC_STEP.STEP_ERR;
                            } else {
                                cardInfo = new byte[responseLength - 6];
        				        step = KICC_STEP.STEP_CNT;
                            }
    				    }
    				///////////////////////////////////////////////////////////////
    				// CNT
    				///////////////////////////////////////////////////////////////
    				} else if(step == KICC_STEP.STEP_CNT) {
                        step = KICC_STEP.STEP_CMD;
            		///////////////////////////////////////////////////////////////
    				// CMD
    				///////////////////////////////////////////////////////////////
    				} else if(step == KICC_STEP.STEP_CMD) {
                        step = KICC_STEP.STEP_GOC;
    				///////////////////////////////////////////////////////////////
    				// GOC
    				///////////////////////////////////////////////////////////////
    				} else if(step == KICC_STEP.STEP_GOC) {
                        step = KICC_STEP.STEP_FNC;
    				///////////////////////////////////////////////////////////////
    				// FNC
    				///////////////////////////////////////////////////////////////
    				} else if(step == KICC_STEP.STEP_FNC) {
                        step = KICC_STEP.STEP_DAT;
        			///////////////////////////////////////////////////////////////
    				// DATA
    				///////////////////////////////////////////////////////////////
    				} else if(step == KICC_STEP.STEP_DAT) {
					    if(cardInfo == null || resDataIndex >= cardInfo.length) {
					        LogService.LogE(2, TAG, "---> [KICC] Invalid card data!!");
					        return false;
					    }
					    cardInfo[resDataIndex++] = (byte)data;
					    if(resDataIndex == (responseLength - 6)){
							// Here only 0 counts as a successful cancel; the value 2 that the read
							// paths accept leads to false.
							if(cardInfo[0] == 0) {
								step = KICC_STEP.STEP_ETX;
							} else {
								return false;
							}
						}
    				///////////////////////////////////////////////////////////////
    				// ETX
    				///////////////////////////////////////////////////////////////
    				} else if(step == KICC_STEP.STEP_ETX) {
					    if(data == 3) {
					        // Returns as soon as byte 3 arrives; any later bytes in the same
					        // message are discarded along with it.
					        LogService.LogD(2, TAG, "Success card reading cancel!!");
    						return true;
					    }
    				}
        			
    				///////////////////////////////////////////////////////////////
    				// Error
    				///////////////////////////////////////////////////////////////
        			if(step == KICC_STEP.STEP_ERR) {
        			    LogService.LogE(2, TAG, "---> [KICC] Invalid card data!!");
        				return false;
        			}
				}
				
				long nowTimeCount = System.currentTimeMillis();
				// The deadline is fixed at 3000 ms from the write, whatever timeout the caller of
				// the read passed.
				if((nowTimeCount - timeCount > 3000L)) {
					return false;
				}
    		}
    	} catch (InterruptedException e) {
			e.printStackTrace();
			return false;
    	} catch (NullPointerException e) {
			e.printStackTrace();
			return false;
		}
    }
	
	/**
	 * Splits a data block into a one-byte response code, four separator bytes, a card number of up
	 * to 20 bytes that ends at the first 0x3D byte (consumed but not stored), and four due-date
	 * bytes. Example: a 16-digit number at indexes 5..20 and 0x3D at 21 put the due date at
	 * 22..25, so the block needs at least 26 bytes. If 20 bytes pass without 0x3D, the due date
	 * starts right after them.
	 */
	private boolean setKiccCardInfo(byte[] cardInfo) {
		
		if(cardInfo == null || cardInfo.length == 0) return false;
		
		try {
		    
    	    byte responseCode = 0;
    	    byte[] cardSeperatorMagneTape   = new byte[4];
    	    ByteBuffer  cardNumber          = ByteBuffer.allocate(20);
    	    ByteBuffer  cardDueDate         = ByteBuffer.allocate(4);
    	    
    	    int index = 0;
    	    
    	    // Check Response Code
    	    responseCode = cardInfo[index];
    	    index++;
    	    
    	    // Card Separator Magne Tape
    	    for(int i=0; i < 4; i++) {
    	        cardSeperatorMagneTape[i] = cardInfo[index];
    	        index++;
    	    }
    	    
    	    // Card Num
    	    for(int i=0; i < 20; i++) {
    	        if(cardInfo[index] == 0x3D) {
    	            index++;
    	            break;
    	        }
    	        
    	        cardNumber.put(cardInfo[index++]);
    	    }
    	    
    	    // Card Due Date
    	    for(int i=0; i < 4; i++) {
    	        cardDueDate.put(cardInfo[index++]);
    	    }
    	    
    	    ((LocalSmartCardRWProperties)getProperties()).setTrack2(cardInfo);
    	    ((LocalSmartCardRWProperties)getProperties()).setCardNumber(BXLHelper.Copy(cardNumber.array(),cardNumber.position()));
    	    ((LocalSmartCardRWProperties)getProperties()).setCardDueDate(BXLHelper.Copy(cardDueDate.array(),cardDueDate.position()));
				
    	    LogService.LogI(2, TAG, "ResponseCode : " + String.format("%02x", responseCode));
    	    LogService.LogI(2, TAG, "CardSeperator : " + BXLHelper.Hex2HexStr(cardSeperatorMagneTape, cardSeperatorMagneTape.length, true, true));
    	    // Card number and due date are masked in the log
    	    String cardNumberText = new String(getCardNumber());
    	    LogService.LogI(2, TAG, "CardNumber : " + (cardNumberText.length() > 4 ? "****" + cardNumberText.substring(cardNumberText.length() - 4) : "****"));
    	    LogService.LogI(2, TAG, "CardDueDate : ****");
    	    
        } catch (NullPointerException | IndexOutOfBoundsException | JposException e) {
			e.printStackTrace();
		}
		
		return true;
	}
	

	@Override
	public void getCardInfo(int pTimeout) throws JposException {
		
		int interfaceMode = ((LocalSmartCardRWProperties)getProperties()).getInterfaceMode();
		// A timeout of zero or less becomes 10 seconds; a positive value is passed on as seconds.
		if(pTimeout <= 0) pTimeout = 10;
		
		// Only interface mode 1 reads a card; other modes are rejected as unsupported, and a
		// failed read surfaces as JPOS_E_ILLEGAL with its own message.
		if(interfaceMode == 1) {
			if(!getKiccCardInfo(pTimeout))  
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "The response of SCR/W is invalid");
		} else {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
		}
		
	}

	@Override
	public void getCardInfo(int pTimeout, int pRetryCount) throws JposException {
		
		int interfaceMode = ((LocalSmartCardRWProperties)getProperties()).getInterfaceMode();
		if(pTimeout <= 0) pTimeout = 10;
		
		if(interfaceMode == 1) {
			// pRetryCount is passed on unchanged: 0 gives one attempt, and a negative count gives
			// none, so the call then always throws.
			if(!getKiccCardInfo(pTimeout, pRetryCount))  
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "The response of SCR/W is invalid");
		} else {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
		}
		
	}
	
	@Override
	public byte[] getTrack2() throws JposException {
		
		// Holds the block from the last successful parse, or null once a read or cancel has
		// started and no new block has been stored.
		return ((LocalSmartCardRWProperties)getProperties()).getTrack2();
		
	}

	@Override
	public byte[] getCardNumber() throws JposException {
		
		// The number bytes exclude the 0x3D terminator and are cut to the count actually parsed.
		return ((LocalSmartCardRWProperties)getProperties()).getCardNumber();
		
	}

	@Override
	public byte[] getCardDueDate() throws JposException {
		
		return ((LocalSmartCardRWProperties)getProperties()).getCardDueDate();
		
	}
	
}
