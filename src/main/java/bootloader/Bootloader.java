package bootloader;

import java.awt.Color;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.Timer;

/**
 * The Bootloader class handles uploading of memory images to the target device.
 * <p>
 * All actions are asynchronous and non-blocking. All serial IO is handled by
 * the SerialListener interface.
 * <p>
 * Calling uploadImage() will start the process. Registered status views
 * are informed about the progress of the operation.
 * <p>
 * The bootloader also supports connecting (reading the board ID), erasing
 * the flash memory and switching the LEDs / LCD during boot.
 */
public final class Bootloader implements SerialListener
{
	private SerialPort port;			// Serial Port to use.
	
	private int state = 0;				// current state of the upload state machine
	
	
	// Address related vars
	private MemoryImage image;			// last/current image uploaded/generated
	private TreeMap<Integer, Integer> segments;			// current segments to upload
	private Iterator<Map.Entry<Integer, Integer>> segmentIterator;	// iterator for upload
	private int address = 0;			// start address of current segment
	
	// Upload related vars
	private int retries = 0;			// number of current retries
	public boolean active = false;		// is the bootloader active?
	private int blockSize = 128;		// block size byte sent in each block header
	private boolean connecting = false;	// are we just getting the board ID ?
	private boolean erasing = false;	// erase instead of upload after the handshake?
	private long startTime = 0;			// start of the current upload or erase
	
	//ID related vars
	private int index = 0;			// ID array buffer filling index
	private char[] targetId = new char[9];	// ID bytes read from target
	private char[] targetIdReply = new char[9];	// second, verify ID, for link testing
	private int bufferPos=0;
	private char[] rxBuffer = new char[16];
	private char[] voltageBuffer;			// battery voltage bytes read from target
	
	private TargetBoard board;			// info about current connected board
	
	
	Vector<StatusView> listeners = new Vector<StatusView>();	// listeners for this bootloader
	/**
	 * The timer is restarted on every byte, so the timeout measures silence between bytes, not the
	 * total duration.
	 */
	Timer timer= new Timer(AppContext.timeoutMs,new BootTimerListener(this)); // restarted on every received byte
	
	private int ledMode = 0;			// LED / LCD boot setting to send: 0 = none, 1 = disable, 2 = enable
	

	
	// ------------------------------------------------------------------------
	// Serial Data Handling
	// ------------------------------------------------------------------------
	
	/**
	 * Main method of bootloader. 
	 * All serial input is handled and the bootloader state machine controlled.
	 * <p>
	 * Incoming data is only parsed when the bootloader is active.
	 * <p>
	 * Data is uploaded in blocks. Thus the state is checked and the next
	 * block is send when the state says we are ready to upload.
	 */
	@Override
	public final void processChar(char ch)
	{
		try
		{
			// Bytes that arrive while inactive are dropped, but the flush below still runs.
			if(active) // only parse incoming data if upload is in progress
			{
				// restart timer (time between data is allowed, but err check)
				timer.restart();
				
				// show data in progress bar
				if(!connecting) AppContext.progress.setValue(address - image.start);				
				
				switch (state)
				{
					case 0: // bootloader has not replied, listen...
							// Each new reply starts a fresh 16-char buffer, so bytes from an
							// earlier attempt cannot leak into the comparison.
							if(bufferPos == 0) rxBuffer = new char[16];
							
							rxBuffer[bufferPos] = ch;
							// Eleven bytes have arrived once bufferPos passes 9 (positions 0 to
							// 10). Only positions 1 to 9 are compared against the nine characters
							// "[RP6BOOT]"; positions 0 and 10 are not examined.
							if(bufferPos>9)
							{
								// reset buffer pos
								bufferPos=0;
								
								// ok, we got the ID string, lets check if ok.
								index=0;
								StringBuffer idString = new StringBuffer();
								idString.append(rxBuffer,1,9);
								
								AppContext.logger.debug("Bootloader active \"" + idString.toString() + "\"");
								
								// correct bootloader ID string?
								if(idString.toString().equals("[RP6BOOT]"))
								{
									// yap, ok!
									AppContext.logger.print("Connected to target!",Color.GREEN);
									// we want more than the ID reply - so continue
									port.write('H'); // ask for more ID info
									port.flush();

									// State 7 reads the ID bytes that the target sends in reply to
									// 'H'.
									state = 7;
								}
								else
								{
									// nope, sorry.
									AppContext.logger.print("Connection error!!!!",Color.MAGENTA);
									
									// update status screens
									Iterator<StatusView> iter = listeners.iterator();
									while(iter.hasNext())
									{
										StatusView sv = iter.next(); 
										sv.setStatus("Communication Error!");
									}									
									
									finishSession();
									AppContext.showError(AppContext.messages.getString("boot.error.wrongId"),AppContext.messages.getString("error.msgTitle"),2);
								}
							}
							else
							{
								bufferPos++; // get more data
							}
							
							break;
							
					case 1: // 
							// normal upload operation
							// first block? continue....
							if(ch=='[')
							{
								// Each '[' in state 1 sends exactly one block. State 2 then
								// expects 'B' for success or 'M' for a CRC error.
								writeBlock();						
								state = 2;
							}
							break;
					case 2: // hanlding feedback from write operation for multiple Blocks
							if(ch=='B') // block written successfully 
							{
								state = 3;
								
								if(retries>0)
								{
									// display a retry OK
									AppContext.logger.print("Retry OK!",Color.GREEN);
									// The counter is cleared only after a successful block that
									// followed retries, so separate blocks each get their own
									// retry budget.
									retries=0;
								}
							}
							else if(ch=='M') // CRC error reported by target
							{
								AppContext.logger.print("Error 2: CRC16 check failure!",Color.RED);
								state = 5;
							}
							break;
					// ']' closes a block. If segments remain, state 1 waits for the next '[';
					// otherwise state 4 waits for the final '['.
					case 3: // handling feedback from write operation for multiple blocks
							if(ch==']')
							{
								// Depending on iterator , continue write or finish up
								if(segmentIterator.hasNext())
								{									
									state = 1;
								}
								else
								{
									state=4;
								}
							}
							else if(ch=='Ø')
							{
								// write to flash failed.
								port.write(0x00);
								port.flush();
								
								// hide progress
								AppContext.progress.setValue(image.end-image.start);
								
								// finish upload session
								finishSession();
								
								AppContext.showError(AppContext.messages.getString("boot.error.flashMem"),AppContext.messages.getString("error.msgTitle"),3);
							}
							else if(ch=='c')
							{
								// Address out of range!
								AppContext.progress.setValue(image.end-image.start);
								finishSession();
								AppContext.showError(AppContext.messages.getString("boot.error.adrOutOfRange"),AppContext.messages.getString("error.msgTitle"),4);	
							}
							break;
					case 4: // handling final ack for done upload
							if(ch =='[')
							{
								AppContext.unlockControls();
								
								AppContext.progress.setValue(image.end-image.start);
								// back to normal speed
								port.setBaudRate(AppContext.normalBaudRate);
								
								// This byte is sent only after the switch back to the normal baud
								// rate.
								port.write(0);
								port.flush();
								
								// upload completed, set finish process in motion!
								finishUpload();
							}
							break;
					case 5: // handle CRC error - retry (if things go ok)
							if(ch=='[')
							{
								retries++;
								// Retries are counted before they are compared, so with maxRetries
								// = 3 the fourth retry request triggers the error dialog.
								if(retries>AppContext.maxRetries)
								{
									AppContext.logger.print("--> To many times... #"+retries,Color.RED);
									retries = 0;
									// message dialog to inform user
									AppContext.showError(AppContext.messages.getString("boot.error.flashMem"),AppContext.messages.getString("error.msgTitle"),22);
									finishSession();
									break;
								}
								
								AppContext.logger.print("--> Retry write: Try #"+retries,Color.YELLOW);
								// back to the start of the failed block, so that it is sent again
								address -= 256;
								segmentIterator = segments.tailMap(address).entrySet().iterator();
								writeBlock();						
								state = 2;
							}
						break;
					
					case 6: // handle erase during upload process
							if(ch=='x') // ack pre-send
							{
								AppContext.logger.print("ERASE IN PROGRESS... ",Color.YELLOW);
							}
							if(ch=='d') // erase - yes indeed :)
							{
								// 30719 is the end of the erase range set in eraseFlash, so the
								// bar shows the full range.
								AppContext.progress.setValue(30719);
								finishUpload();
							}
						break;
					case 7: // read first N bytes of target, we assume its ID bytes now (after preamble detected)
						if( index == 0)
						{
							// reset targetID
							targetId = new char[9];
						}
						
						// store ID
						targetId[index]=ch;
						
						// when we got all ID bytes, check if we know this ID
						if(index > 7)
						{							
							AppContext.logger.print("Target ID received:",Color.BLUE);
							
							StringBuffer sb = new StringBuffer();
							
							sb.append(targetId,0,4);
							sb.append(" Board ID "+Integer.toString(targetId[4])+", Firmware Version ");
							sb.append( Integer.toString(targetId[5]) + "." );
							sb.append(Integer.toString(targetId[6]));
							sb.append(", Board Rev.: "+Integer.toString(targetId[7]));
							
							AppContext.logger.print(sb.toString(),Color.BLUE);
							
							// Disable buttons if Control or Base was detected again
							AppContext.boardButtons.setAvailable(false);
							
							// display board name; AppContext has list of board ids;
							TargetBoard tb;
							// The board is looked up by its numeric ID. An unknown ID ends the
							// session with an error dialog.
							if((tb = AppContext.boards.get((int)targetId[4]))!=null)
							{
								board = tb;
								AppContext.logger.print(tb.toString(),Color.CYAN);
								
								if(connecting)
								{
									Iterator<StatusView> iter = listeners.iterator();
									while(iter.hasNext())
									{
										StatusView sv = iter.next(); 
										sv.setStatus("Connected to:\n\"" + tb.name + 
												"\"\nFW Version: " + Integer.toString(targetId[5]) + "." 
												+ Integer.toString(targetId[6]));
									}
								}
								
								// Robot Base identified?
								if(tb.name.equals("RP6 Robot Base")) 
									{AppContext.boardButtons.setAvailable(true); state = 15;}
								// enable buttons for Control too
								if(tb.name.equals("RP6 Control")) AppContext.boardButtons.setAvailable(true);
							}
							else
							{
								Iterator<StatusView> iter = listeners.iterator();
								while(iter.hasNext())
								{
									StatusView sv = iter.next(); 
									sv.setStatus("Communication Error!");
								}									
								
								finishSession();
								
								AppContext.showError(AppContext.messages.getString("boot.error.wrongId"),AppContext.messages.getString("error.msgTitle"),2);								
								break;
							}
							
							// Robot Base: read the battery voltage first
							if(state==15)
							{
								AppContext.logger.print("RP6 Mainboard, reading Battery voltage...",Color.cyan);
								// This is -1 because the shared index++ at the end of this branch
								// brings it back to 0 for case 15.
								index=-1;
								port.write(149);
							}
							// If we were only connecting, we can now finish up.
							else if(connecting)
							{
								if(ledMode!=0)
								{
									if(ledMode==2) port.write(147); else port.write(145);
									port.flush();
									// These waits block inside processChar for about 600 ms in
									// total before the session ends: 450 ms before the reset pulse
									// and 150 ms during it.
									try{Thread.sleep(450);} catch(Exception e){e.printStackTrace();}
									port.setReset(true);
									try{Thread.sleep(150);} catch(Exception e){e.printStackTrace();}
									port.setReset(false);
								}
								finishSession();
							}
							else if(AppContext.forceLowSpeed)
							{
								AppContext.logger.print("Force Low Upload Speed is enabled!",Color.YELLOW);
								
								// send next
								state = erasing ? 12 : 11;
		
								// upload version of boot loader!
								port.write('I'); // send to get boot version
							}
							else
							{
								// notify user
								AppContext.logger.print("Setup High Speed...",Color.green);
								
								// set next state
								state = 9;
								
								// '5' asks the target for a speed change. The 'F' reply is handled
								// in state 9.
								port.write('5'); // request speed change
							}
							index++;
						}
						else
						{
							// next
							index++;
						}
						
						break;
					case 8: // check link, speed change ok?
						if(ch=='V') // the good reply :-)
						{
							// ok speed change succ!
							AppContext.logger.debug("Got Speed change OK!");
							index=0;
							state=10;
							
							// After the speed change, 'H' asks for the ID a second time. State 10
							// compares that reply with the first one to test the link at the new
							// rate.
							port.write('H');
							index = 0;
						}
						else if(ch==0xAA) // preamble
						{
							AppContext.logger.debug("Got Preamble...");
						}
						break;
					case 9: // speed up ack
						if(ch=='F') // the good reply :-)
						{
							// notify user
							AppContext.logger.debug("Speed ACK!");
							
							// switch to high speed, reset line released
							port.setReset(false);
							// The order matters: the baud rate changes first, then the 0xAA bytes
							// and 0x99 follow at the new rate with short pauses of about 120 ms in
							// total. State 8 then waits for 'V'.
							port.setBaudRate(AppContext.highBaudRate);
							port.setReset(false);
							Thread.sleep(50); // wait a while
							port.write(0xAA); // send 2x 0xAA
							port.write(0xAA);
							Thread.sleep(50); // wait...
							port.write(0xAA); // send 3x 0xAA
							port.write(0xAA);
							port.write(0xAA);
							Thread.sleep(10); // wait...
							
							Thread.sleep(10);
							port.write(0x99);
							Thread.sleep(1);
							
							// next we wait for the speed change reply, then read the ID again and compare with last
							
							// next
							state = 8;
						}
						break;
						
					case 10: // on Speed change, read more IDs
						if(index==0)
						{
							// reset targetID
							targetIdReply = new char[9];
						}
						
						// store ID
						targetIdReply[index]=ch;
						
						if(index >= 8)
						{
							
							AppContext.logger.debug("Link test - Target ID received again:");
							
							StringBuffer sb = new StringBuffer();
							
							sb.append(targetIdReply,0,4);
							sb.append(" Board ID "+Integer.toString(targetIdReply[4])+", Firmware Version ");
							sb.append( Integer.toString(targetIdReply[5]) + "." );
							sb.append(Integer.toString(targetIdReply[6]));
							sb.append(", Board Rev.: "+Integer.toString(targetIdReply[7]));
							
							AppContext.logger.debug(sb.toString());
							
							// check values
							boolean ok = true;
							// All nine bytes are compared, including byte 8, which is not shown in
							// the log.
							for(int i=0;i<targetId.length;i++)
							{
								if(targetId[i] != targetIdReply[i]) ok = false;
							}
							
							if(ok)
							{
								AppContext.logger.print("Setup OK!",Color.green);
								
								// upload version of boot loader!
								port.write('I'); // send to get boot version
								
								state = erasing ? 12 : 11;
							}
							else
							{
								AppContext.progress.setValue(image.end-image.start); // hide progress bar
								finishSession(); // clean up and output
								
								AppContext.showError(AppContext.messages.getString("boot.error.wrongId"),AppContext.messages.getString("error.msgTitle"),2);
							}
						}
						
						index++;
						
						break; // increment over case statement, go on...
						
					// The handshake runs as 'I' sent, 'g' expected, then 'K' sent. State 1 then
					// waits for '[' before it sends the first block.
					case 11: // 'I' was send, bootloader should reply 'g'
							if(ch=='g')
							{
								AppContext.logger.print("Upload in progress...",Color.YELLOW);
								state = 1;
								// now we are all set up -- > send first block
								port.write('K');
							}
						break;
					case 12: // waiting for erase finished by bootloader
							if(ch=='g')
							{
								port.write(0xC2); // erase locked stuff
								port.write('S');
								
								state = 6; // wait for done-erasing
							}
						break;
					case 15: // read battery voltage before shooting higher baudrate...
							// The voltage comes in as two bytes, at index 0 and 1. On entry index
							// is 0 or below, which starts a new buffer.
							if (index <= 0) { index=0; voltageBuffer = new char[10];}
							voltageBuffer[index] = ch;
							if(index >= 1) 
							{
								try 
								{
									index=0;
									
									// U_BAT = (ADC_VALUE*10)/1024 + offset
									float in = (char)((voltageBuffer[1] << 8) + voltageBuffer[0]);
									float adcRange = 1024.0f;
									float v_offset = 0.1f;
									in = (10.0f * in)/adcRange;
									in+= v_offset;
									
									// output
									if(board != null && connecting)
									{
										String val_str = Float.toString(in);
										// The string is cut to four characters for display, so
										// 5.0999 shows as "5.09" and shorter values stay as they
										// are.
										if(val_str.length()>4) val_str = val_str.substring(0,4);
										
										Iterator<StatusView> iter = listeners.iterator();
										while(iter.hasNext())
										{
											StatusView sv = iter.next(); 
											sv.setStatus("Connected to:\n\"" + board.name + 
													"\"\nFW Version: " + Integer.toString(targetId[5]) + "." 
													+ Integer.toString(targetId[6]) +
													"\n" + "Battery Voltage: "+val_str+"V");
										}
										
										AppContext.logger.print("Voltage read: " + val_str+"V",Color.blue);										
									}
									
								} 
								catch (Exception ex) 
								{
									AppContext.logger.error(ex,"There was an error reading the Battery Voltage!");	
								}
								
								if(connecting)
								{
									if(ledMode!=0)
									{
										if(ledMode==2) port.write(147); else port.write(145);
										port.flush();
										try{Thread.sleep(450);} catch(Exception e){e.printStackTrace();}
										port.setReset(true);
										try{Thread.sleep(150);} catch(Exception e){e.printStackTrace();}
										port.setReset(false);
									}
									finishSession();
								}								
								else if(AppContext.forceLowSpeed)
								{
									AppContext.logger.print("Force Low Upload Speed is enabled!",Color.YELLOW);
									
									// send next
									state = erasing ? 12 : 11;
			
									// upload version of boot loader!
									port.write('I'); // send to get boot version
								}
								else
								{
									// send 5
									AppContext.logger.print("Setup High Speed...",Color.green);
									
									// set next state
									state = 9;
									
									port.write('5'); // request speed change
								}
							}
							index++;
						break;
				}
				
				
			}
			
			port.flush();
		}
		catch (Exception ex)
		{
			// Any exception, including one from Thread.sleep, stops handling of this byte and
			// leaves state unchanged.
			AppContext.logger.error(ex,"Unknown Bootloader Error!");
		}
	}
	
	/**
	 * Sets up the bootloader for erasing the Flash memory only.
	 * <p>
	 * No other options relevant.
	 * <p>
	 * The bootloader is set active. If the request has no chance to complete,
	 * a warning dialog will appear and >active< will be false.<p>
	 */
	public final void eraseFlash()
	{
		//	setup parameters for erasing all flash memory
		if(port.isOpen())
		{
			// update status screen
			Iterator<StatusView> iter = listeners.iterator();
			while(iter.hasNext()) 
			{
				StatusView sv = iter.next(); 
				sv.setStatus("Erasing Flash...");	
			}
			
			// setup default for flash programming
			blockSize = 128;
			erasing = true;
			startTime = System.currentTimeMillis();
			
			// erase always available with normal speed
			port.setBaudRate(AppContext.normalBaudRate);
			
			// prepare dummy image
			MemoryImage img = new MemoryImage();
			// The range 0x0000 to 30719 (0x77FF) covers 30720 bytes, the same upper bound that is
			// checked below.
			img.setRange(0x0000,30719);
			image = img;
			
			AppContext.logger.print("Erasing Program memory program; Range: " +
					 Integer.toHexString(image.start) + " - " + 
					 Integer.toHexString(image.end),Color.YELLOW);
			
			
			
			// set up progress bar for new operation
			active = true;
			// The maximum includes both ends, e.g. 0 to 30719 gives 30720.
			AppContext.progress.setMaximum((image.end-image.start)+1);
			
			// tell Bootloader we process serial
			port.removeListener(this);
			port.addListener(this);
			
			// end address must lie within the program memory
			if(image.end<=30719)
			{			
	
				segments = image.data;
				segmentIterator = segments.entrySet().iterator();
				address = img.start;
				
				// setup bootloader state machine for upload
				state = 0;
				AppContext.lockControls(); // lock buttons & com
				
				timer.start();
				
				// reset target to start the bootloader
				pulseReset();
			}
			else
			{
				AppContext.showError(AppContext.messages.getString("boot.error.endAdr"),AppContext.messages.getString("error.msgTitle"),6);
				AppContext.unlockControls();
				active = false;
				return;
			}
		}
		else
		{
			AppContext.showError(AppContext.messages.getString("boot.error.comportNA"),AppContext.messages.getString("error.msgTitle"),7);
		}
		
		AppContext.logger.refresh();
	}
	
	
	
	
	/**
	 * Sets up the bootloader for uploading the specified image.
	 * <p>
	 * The bootloader is set active. If the request has no chance to complete,
	 * a warning dialog will appear and >active< will be false.<p>
	 * 
	 * @param img image to upload; nothing is done if null.	 
	 */
	public final void uploadImage(MemoryImage img)
	{
		//	setup parameters for uploading an image
		if(port.isOpen())
		{
			if(img != null)
			{
				// update status screen
				Iterator<StatusView> iter = listeners.iterator();
				while(iter.hasNext()) 
				{
					StatusView sv = iter.next(); 
					sv.setStatus("Upload in progress...");	
				}
				
				// setup default for flash programming
				blockSize = 128;
				erasing = false;
				startTime = System.currentTimeMillis();
				
				// start with normal speed
				port.setBaudRate(AppContext.normalBaudRate);
				
				AppContext.logger.print("Uploading new program to target device; Range: " +
								 Integer.toHexString(img.start) + " - " + 
								 Integer.toHexString(img.end),Color.YELLOW);
				
				active = true;
				image = img;
				
				// set up progress bar for new operation
				AppContext.progress.setMaximum((image.end-image.start)+1);
				
				// tell Bootloader we process serial
				port.removeListener(this);
				port.addListener(this);
				
				// end address must lie within the program memory
				if(image.end<=30719)
				{			
		
					segments = img.data;
					segmentIterator = segments.entrySet().iterator();
					address = img.start;
					
					// setup bootloader state machine for upload
					state = 0;
					AppContext.lockControls(); // lock buttons & com
					
					timer.start();
					
					// reset target to start the bootloader
					pulseReset();
				}
				else
				{
					AppContext.showError(AppContext.messages.getString("boot.error.endAdr"),AppContext.messages.getString("error.msgTitle"),6);
					AppContext.unlockControls();
					active = false;
					return;
				}
			}
		}
		else
		{
			AppContext.showError(AppContext.messages.getString("boot.error.comportNA"),AppContext.messages.getString("error.msgTitle"),7);
		}
		
		AppContext.logger.refresh();
	}
	
	
	/**
	 * Sets up the bootloader for connect, get ID, connect operation.
	 * <p>
	 * The bootloader is set active. If the request has no chance to complete,
	 * a warning dialog will appear.<p>
	 */
	public final void connect()
	{
		//	setup parameters for reading the board ID
		if(port.isOpen())
		{
			// update status screen
			Iterator<StatusView> iter = listeners.iterator();
			while(iter.hasNext()) 
			{
				StatusView sv = iter.next(); 
				sv.setStatus("Connecting...");	
			}
			
			// basically reset all
			bufferPos=0;
			// Connect clears all receive buffers and counters so that a new ID exchange starts
			// from position 0.
			rxBuffer = new char[16];
			index = 0;
			targetId = new char[8];
			targetIdReply = new char[8];
			ledMode = 0; // a plain connect sends no LED setting
			
			// connect with normal speed
			port.setBaudRate(AppContext.normalBaudRate);
			
			AppContext.logger.print("Try to get ID...",Color.YELLOW);			
			
			active = true;
			connecting = true;
			
			// tell Bootloader we process serial
			port.removeListener(this);
			port.addListener(this);
			
			// setup bootloader state machine
			state = 0;
			timer.start();
			
			// reset target to start the bootloader
			pulseReset();
			
		}
		else
		{
			AppContext.showError(AppContext.messages.getString("boot.error.comportNA"),AppContext.messages.getString("error.msgTitle"),7);
		}
		
		AppContext.logger.refresh();
	}
	
	/**
	 * Enables or disables the LEDs / LCD during boot on RP6RobotBase / RP6Control.
	 * <p>
	 * A connect pass of the boot loader is run; the setting is sent after
	 * the board was identified.
	 * <p>
	 * The bootloader is set active. If the request has no chance to complete,
	 * a warning dialog will appear.<p>
	 */
	public final void setLedsDuringBoot(boolean on)
	{
		//	setup parameters for the LED setting
		if(port.isOpen())
		{
			
			// update status screen
			Iterator<StatusView> iter = listeners.iterator();
			while(iter.hasNext()) 
			{
				StatusView sv = iter.next(); 
				sv.setStatus("Enable/Disable LEDs...");	
			}
			
			// basically reset all
			bufferPos=0;
			rxBuffer = new char[16];
			index = 0;
			targetId = new char[8];
			targetIdReply = new char[8];
			
			// connect with normal speed
			port.setBaudRate(AppContext.normalBaudRate);
			
			if(on)
			{
				AppContext.logger.print("Enabling LEDs / LCD during boot on RP6RobotBase / RP6Control",Color.YELLOW);
			}
			else
			{
				AppContext.logger.print("Disabling LEDs / LCD during boot on RP6RobotBase / RP6Control",Color.YELLOW);
			}
			
			active = true;
			// 2 sends the enable byte and 1 the disable byte once the board is identified; 0 sends
			// nothing.
			ledMode = (on) ? 2 : 1; // set mode
			connecting = true;
			
			// tell Bootloader we process serial
			port.removeListener(this);
			port.addListener(this);
			
			// setup bootloader state machine
			state = 0;
			timer.start();
			
			// reset target to start the bootloader
			pulseReset();
		}
		else
		{
			AppContext.showError(AppContext.messages.getString("boot.error.comportNA"),AppContext.messages.getString("error.msgTitle"),7);
		}
		
		AppContext.logger.refresh();
	}
	
	/**
	 * Resets the bootloader state for instant shutdown of transfer.
	 * <p>
	 * The current transfer is aborted but no error is signaled. The controls
	 * are enabled again.
	 * <p>
	 * The bootloader is set inactive.
	 */
	final void finishSession()
	{
		// enable buttons and com area
		AppContext.unlockControls();
		
		// bootloader is non-active
		active = false;
		
		//	stop timer if running
		if(timer.isRunning()) timer.stop();
		
		// remove blinky
		AppContext.progress.setBusy(false);
		
		// Clearing connecting lets the next upload update the progress bar again.
		connecting = false;
		state = 0;
		
		
		AppContext.logger.refresh();
	}
	/**
	 * Bootloader is done uploading.
	 * <p>
	 * Finishes things up and wraps up the session.
	 * The Status screen is updated and buttons get enabled.
	 */
	private void finishUpload()
	{
		
		AppContext.elapsedMs = System.currentTimeMillis() - startTime;
		
		// update status screen and enable buttons
		String val = Integer.toHexString(image.crc).toUpperCase();
		
		// fill zeroes
		while(val.length()<4) val = "0"+val;
		
		Iterator<StatusView> iter = listeners.iterator();
		while(iter.hasNext()) 
		{
			StatusView sv = iter.next(); 
			sv.setStatus("Task completed successfully!\nSize: "+image.end+" bytes, CRC16: 0x"+
					val + "\nFile: "+(image.file != null ? image.file.getName() : "-")+"\nTime: "+AppContext.elapsedMs + "ms");
			
			if(sv.autostart) // if autostart after upload
			{
				// start the program through the terminal
				if(AppContext.autostart) 
				{
					try {Thread.sleep(550);} catch(InterruptedException eg) {}
					
					// switch the terminal off first if it is on
					if(AppContext.terminal.isEnabled()) 
					{
						sv.ioCheckBox.setSelected(false);
						AppContext.terminal.setEnabled(false);
						sv.waitingForIo=true;
					}
					
					// wait until the status view cleared the flag (max. about one second)
					int cnt=0;
					try
					{
						while(sv.waitingForIo)
						{
							Thread.sleep(100);
							if(++cnt>10) break;
						}
					}catch(Exception ex){ex.printStackTrace();}
					
					AppContext.logger.debug("Autostart after upload...");
					AppContext.terminal.send("s");
					AppContext.terminal.flush();
				}
				// The flag is cleared for every view that had it set, even when the global
				// autostart is off.
				sv.autostart = false; // reset flag
			}
		}
		
		// finish upload mode, enable buttons and com area
		AppContext.unlockControls();
		
		//	stop timer if running
		if(timer.isRunning()) timer.stop();
		
		AppContext.logger.print("Task completed successfully! Time needed: "+AppContext.elapsedMs+"ms",Color.green);
		finishSession();
	}
	
	/**
	 * Uploads the next block to the Bootloader.
	 * <p>
	 * Each block carries 256 data bytes, framed by 0xAA bytes and followed
	 * by its CRC16.
	 * <p>
	 * At the end of the Flash memory file, the final block is filled to
	 * 256bytes with 0xFF, so the last flash cell is written with all 1s. 
	 */
	private void writeBlock()
	{
		int written = 0;	// amount of bytes written
		char crc = 0xFFFF;	// initial value for CRC 16
		
		boolean eof = false;	// last entry taken from the iterator?
		
		//	block start marker
		port.write(0xAA);
		
		//	CRC 16 includes the start marker
		crc = crc16Step(crc,(char)0xAA);
		
		if(segmentIterator.hasNext())
		{
			Map.Entry<Integer, Integer> entry = segmentIterator.next();
			eof = !segmentIterator.hasNext(); // a single entry left is still written
			
			// parse hex location
			int al =	address & 0xFF;			// low  address byte
			int ah =	(address >> 8) & 0xFF;	// high address byte
			
			// The frame is 0xAA, blockSize, address low, address high, 256 data bytes, CRC low,
			// CRC high, 0xAA. The CRC covers everything up to the data but not itself or the
			// closing 0xAA.
			port.write(blockSize);
			port.write(al);
			port.write(ah);
			
			// CRC16 for Address data
			crc = crc16Step(	crc16Step(	crc16Step(crc,(char)blockSize),	(char)al),(char)ah);
			
			// Loop length is only to assure, that no block with more than
			//		256 bytes is send
			while(written<256)
			{			
				// done?
				if(!segmentIterator.hasNext() && !eof)
				{					
					// end of file, fill up with 0xFFs in CRC16 mode
					crc = crc16Step(crc,(char)0xFF);
					port.write(0xFF);
					
					written++;
					continue;
				}
				
				// Only the map values are sent. TreeMap iteration in ascending key order sets the
				// byte order.
				crc = crc16Step(crc,(char)entry.getValue().intValue());
				port.write(entry.getValue());	// write actual data byte
				
				
				written++;
				if(	written<256	// more to write?
					&
					!eof)			// End not yet reached
				{
					entry = segmentIterator.next();
					
					// if the iterator is now empty, the current entry is the last one
					if(!segmentIterator.hasNext())
					{
						eof=true;
					}
					else
					{
						eof=false;
					}
				}
				else
				{
					eof=false;
				}
			}
			AppContext.logger.debug("Write 256b @"+address +" ; CRC16: 0x"+Integer.toHexString(crc).toUpperCase());
			
			// update our start address already
			address+=written;
			
			// once written buffer - append denoted CRC16 byte
			port.write(crc & 0xFF);
			// The CRC is sent low byte first, matching the address order.
			port.write((crc>>8) & 0xFF);
			
			//	block end marker
			port.write(0xAA);
			
			port.flush();
		}
	}
	
	/**
	 * One iteration CRC16 (CCITT); updates the CRC with one data byte.
	 * @param crc first crc value
	 * @param data to iterate
	 * @return new CRC16 value
	 */
	public static char crc16Step(char crc,char data)
	{
		// data input into CRC accumulator
	    char x = crc;
	    // One step of the CRC16 in its bytewise CCITT form. Only the low byte of the incoming CRC
	    // is mixed with the data; the high byte is shifted down further below. The char casts keep
	    // every intermediate value within 16 bits. Example: crc16Step(0xFFFF, 0xAA) gives x =
	    // 0x55, then x = 0x05, t1 = 0x28, t2 = 0, and the result is 0x05FF ^ 0x28 = 0x05D7.
	    char y = (char)(data & 0xFF);
	    
	    x =(char)(x& 0xFF);
	    
	    x = (char)((x ^ y) & 0xFF);
	    
	    // create new parts for the data
	    y = (char)( (x<<4)& 0xFF);
	    x = (char)(x^y);
	    
	    x =(char) (x&0xFF);
	    
	    char t1 = (char)(x<<3);
	    char t2 = (char)(x>>4);

	    // x is at most 0xFF here, so x<<8 fills only the high byte, and crc>>8 moves the old high
	    // byte into the low byte.
	    crc = (char)(	(x<<8)	|	(crc>>8)	); // assemble parts of new CRC16
	    
	    // xor in the remaining parts
	    crc = (char)((crc^t1)^t2);
	    
	    return crc;
	}
	
	/**
	 * Toggle RESET line pulse
	 * <p>
	 * The reset line is set for about 100ms and released again.
	 */
	private void pulseReset()
	{
		// pulse reset line for about 100ms
		port.setReset(true);
		// The reset line is held for 100 ms, which starts the target's bootloader for the next
		// exchange.
		try{Thread.sleep(100);}catch (Exception ex){ex.printStackTrace();}
		port.setReset(false);
	}
	
	
	@Override
	public final void onOpen(){}
	@Override
	public final void onClose(){}
	
	/**
	 * Sets the Serial Port for the bootloader and registers the bootloader
	 * as its listener.
	 * 
	 * @param p SerialPort p.
	 */
	public final void setSerialPort(SerialPort p){port = p; port.addListener(this);}
	
	/**
	 * Adds a status listener. If listener is already added
	 * it is ignored by using contains() on Vector.
	 */
	public final void addListener(StatusView listener)
	{
		// Null and duplicate listeners are ignored; Vector.contains compares with equals.
		if(listener!=null && ! listeners.contains(listener))
		{
			listeners.add(listener);
		}
	}	
}
