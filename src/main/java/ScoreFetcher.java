/*
 * Drives an online scoreboard flow as a small state machine. update() builds the screen for the
 * pending state, and an OK or fire key is answered by handleResult on the next update, while BACK
 * follows nextState. Menu choices and the login dialogs start a worker thread whose run() encodes
 * a binary request, posts it over HTTP, and parses paged server text, a status stamp and score
 * entries. The worker writes the state, message and account fields that the UI thread reads on its
 * next update. Account name, key and e-mail persist in record 1 of a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class ScoreFetcher implements GameEngine, Runnable {
    private MenuScreen screen;
    private GameView canvas;
    private GameMIDlet midlet;
	/**
	 * Soft keys now on the canvas; buildScreen removes them before installing a new set.
	 */
	private Command[] commands;
	
	/**
	 * Values that buildScreen turns into a pending dispatch; BACK_ACTION equals STATE_NEXT, so
	 * building STATE_NEXT queues a back dispatch that tick() forwards to the screen.
	 */
	private static final int NEXT_ACTION = 1;
	private static final int BACK_ACTION = 2;
	
	/**
	 * Negative states are list or edit screens, which buildScreen scrolls to the top; the others
	 * are shown as text screens, except STATE_NEXT.
	 */
	private static final int STATE_NONE = 0;
	private static final int STATE_SELECT_BOARD = -3;
	private static final int STATE_ACTION_MENU = -1;
	private static final int STATE_NEXT = 2;
	private static final int STATE_LOGIN_EDIT = -2;
	private static final int STATE_PROCESSING = 3;
	private static final int STATE_SCORE_TEXT = 4;
	private static final int STATE_MESSAGE = 5;
	private static final int STATE_MESSAGE_REINIT = 6;
	private static final int STATE_MESSAGE_PAGES = 7;
	
	/**
	 * State to build on the next update; STATE_NONE means nothing is pending. Both the UI thread
	 * and the worker thread write it.
	 */
	private int state;
	/**
	 * State last built, which the OK, BACK, CANCEL and key handlers use to interpret input.
	 */
	private int lastState;
	/**
	 * State that BACK moves to from the screen now shown.
	 */
	private int nextState;

    /**
     * Action for tick() to dispatch to the screen, or STATE_NONE when there is none.
     */
    private int pendingAction = STATE_NONE;
    /**
     * Set by OK or the fire key; the next update then runs handleResult instead of updating the
     * screen.
     */
    private boolean pendingBack = false;

    private String message = "";
    private String scoreText = "";
	/**
	 * State that confirming a STATE_MESSAGE_REINIT screen moves to; when it is STATE_ACTION_MENU,
	 * that screen gets only a confirm key.
	 */
	private int retryState;
	/**
	 * State to resume once the server pages have all been shown.
	 */
	private int returnState;

	/**
	 * Text id of the current edit dialog: 129 for name, 130 for key, 131 for e-mail. It is also
	 * used as the dialog title.
	 */
	private int dialogType;

	/**
	 * Set to 1 when the score row is left out of the action menu, so a list index plus this offset
	 * always maps to the same action.
	 */
	private int rowOffset = 0;
	
	private String accountName = "";
	private String accountEmail = "";
	private String accountKey = "";
	private String enteredName = "";
	private String enteredEmail = "";
	private String enteredKey = "";
	
	/**
	 * Stored score and level per board; a score above zero adds the submit row to the menu, and a
	 * completed submission resets both.
	 */
	private int[] scores;
	private int[] levels;
	/**
	 * Score in the upper 32 bits and level in the lower 32, sent with request 73729.
	 */
	private long scoreAndLevel;
    private int selectedIndex = 0;
    /**
     * Block sent after the score in request 73729; dataLength bytes of it are written.
     */
    private int dataLength = 1;
    private byte[] dataBlock = {1};

	/**
	 * Score lines parsed from the last response, which run() joins into scoreText.
	 */
	private String[] entries;

	/**
	 * Pages the server sent before its stamp, shown one at a time from pageIndex; -1 means no page
	 * is being shown.
	 */
	private String pageNames[];
	private int pageTypes[];
	private int pageIndex = -1;
	
	private Thread worker;
	/**
	 * Set by CANCEL while a worker exists; run() checks it between network steps and clears it
	 * when it finishes.
	 */
	private boolean cancelled = false;
	private boolean suppressNext = false;

	/**
	 * Request code that run() writes first; it also chooses the extra payload and how the reply is
	 * read.
	 */
	private int requestType;

	/**
	 * Board grid from the midlet; the first value in each row is a text id that names the board.
	 */
	private int rows;
	private int cols;
	private int grid[][];
    
	/**
	 * update and run rely on the arrays and grid set up here, and any saved account is loaded. An
	 * empty grid would fail on grid[0].
	 */
	public void attach(GameMIDlet midlet, MenuScreen screen, GameView canvas) {
        this.midlet = midlet;
        this.screen = screen;
        this.canvas = canvas;
		grid = this.midlet.getBoards();
		rows = grid.length;
		cols = grid[0].length;
		scores = new int[cols];
		levels = new int[cols];
		loadAccount();
	}

    /**
     * The whole array is sent with the next score submission.
     */
    public void setData(byte[] data) {
        dataBlock = data;
        dataLength = data.length;
    }

    /**
     * Replaces the soft keys and shows the screen for state, and sets nextState so BACK knows
     * where to go. Text screens share one layout made of a title id and a message, while list and
     * edit screens are built through MenuView. message is cleared at the end, so a message must be
     * set before the state that shows it is built.
     */
    private void buildScreen() {
		if (commands != null) {
			for (int i = 0; i < commands.length; i++) {
				canvas.clearSoftKey(commands[i]);
			}
		}
		commands = null;
        if (message == null) message = "";
		String text = message;
		int titleId = STATE_NONE;
		switch (state) {
			case NEXT_ACTION:
				pendingAction = NEXT_ACTION;
				break;

			case BACK_ACTION:
				pendingAction = BACK_ACTION;
				break;

			// Shows the current server page. OK moves to the next page, or for types 2 and 4 opens
			// the e-mail or name dialog; BACK skips types 2 and 4.
			case STATE_MESSAGE_PAGES:
                titleId = 139;
                text = pageNames[pageIndex];
				// An empty page falls back to string 135.
				if (text == null || text.equals("")) text = ResourceLoader.getString(135);
				nextState = STATE_ACTION_MENU;
				commands = new Command[] {
					new Command(ResourceLoader.getString(127), Command.OK, 1),
					new Command(ResourceLoader.getString(141), Command.BACK, 1),
				};
	            break;
           
			case STATE_MESSAGE_REINIT:
				titleId = 136;
				if (text == null || text.equals("")) text = ResourceLoader.getString(135);
				// When confirming already returns to the action menu, only the confirm key is
				// offered.
				if (retryState == STATE_ACTION_MENU) {
					commands = new Command[] {
						new Command(ResourceLoader.getString(5), Command.OK, 1),
					};
				} else {
					commands = new Command[] {
						new Command(ResourceLoader.getString(5), Command.OK, 1),
						new Command(ResourceLoader.getString(6), Command.BACK, 1),
					};
				}
				nextState = STATE_ACTION_MENU;
				break;
			
			case STATE_MESSAGE:
                titleId = 134;
				text = ResourceLoader.getString(135) + "\\n\\n" + message;
				nextState = STATE_NEXT;
				if (suppressNext) {
					suppressNext = false;
					break;
				}
				commands = new Command[] {
					new Command(ResourceLoader.getString(6), Command.BACK, 1),
				};
				break;
			
			case STATE_SCORE_TEXT:
                titleId = 128;
				commands = new Command[] {
					new Command(ResourceLoader.getString(6), Command.BACK, 1),
				};
				text = scoreText;
				nextState = STATE_ACTION_MENU;
				break;

			// CANCEL here goes to onCommand, which flags the worker and shows STATE_MESSAGE.
			case STATE_PROCESSING:
                titleId = 132;
				text = ResourceLoader.getString(133);
				nextState = STATE_ACTION_MENU;
				commands = new Command[] {
					new Command(ResourceLoader.getString(7), Command.CANCEL, 1),
				};
				break;

			case STATE_ACTION_MENU:
				commands = new Command[] {
					new Command(ResourceLoader.getString(4), Command.OK, 1),
					new Command(ResourceLoader.getString(6), Command.BACK, 1),
				};
				// Example: with no score, h is 3 and rowOffset is 1. Item 0 first gets the score
				// text and is then overwritten by string 124, leaving rows 124, 125 and 126.
				int h;
				// without a stored score the first row is left out
				if (scores[selectedIndex] > 0) {
					h = 4;
					rowOffset = 0;
				} else {
					h = 3;
					rowOffset = 1;
				}
				MenuView.createList(h, null, grid[selectedIndex][0], 0, 0, 0, -1, -1, null);
				MenuView.setItem(0, null, ResourceLoader.getFormattedString(123, new String[] { midlet.formatScore(selectedIndex, 0, scores[selectedIndex]) }), 0);
				MenuView.setItem(1 - rowOffset, null, ResourceLoader.getString(124), 0);
				MenuView.setItem(2 - rowOffset, null, ResourceLoader.getString(125), 0);
				MenuView.setItem(3 - rowOffset, null, ResourceLoader.getString(126), 0);
				screen.show(0, h, commands);
				// Moves the highlight to the first row.
				RecordStorage.selectedIndex = 0;
				// BACK goes to the board list only when there is more than one board.
				if (rows > 1) {
					nextState = STATE_SELECT_BOARD;
				} else {
					nextState = STATE_NEXT;
				}
				break;

			case STATE_SELECT_BOARD:
				commands = new Command[] {
					new Command(ResourceLoader.getString(4), Command.OK, 1),
					new Command(ResourceLoader.getString(6), Command.BACK, 1),
				};
				MenuView.createList(rows, null, 128, 0, 0, 0, -1, -1, null);
				for (int i = 0; i < rows; i++) {
					MenuView.setItem(i, null, ResourceLoader.getString(grid[i][0]), 0);
				}
				screen.show(0, rows, commands);
				// Highlights the board chosen last time.
				RecordStorage.selectedIndex = selectedIndex;
				nextState = STATE_NEXT;
				break;
			
	        case STATE_LOGIN_EDIT:
				// dialogType doubles as the title id of the edit screen.
				MenuView.createText(null, dialogType, 0, 0, 0, -1, -1, null);
				commands = new Command[] {
					new Command(ResourceLoader.getString(5), Command.OK, 1),
					new Command(ResourceLoader.getString(6), Command.BACK, 1),
				};
				// The key field always starts empty, while the name and e-mail fields start from
				// the saved account; the e-mail field passes a different second argument to show.
				if (dialogType == 129) {
					// name
					RecordStorage.setString(0, accountName);
					screen.show(3, 0, commands);
				} else if (dialogType == 130) {
					// key
					RecordStorage.setString(0, "");
					screen.show(3, 0, commands);
				} else {
					// e-mail
					RecordStorage.setString(0, accountEmail);
					screen.show(3, 1, commands);
				}
				nextState = STATE_ACTION_MENU;
				break;
			
			case STATE_NONE:
				break;
		}
		
		// List and edit screens were shown above; text screens are shown here for non-negative
		// states other than STATE_NEXT.
		if (state < STATE_NONE) {
			MenuView.scroll(0);
		} else {
			if (state != STATE_NEXT) {
				screen.show(1, 1, commands);
				MenuView.createText(null, titleId, 0, 0, 0, -1, -1, null);
				MenuView.setMessage(text);
			}
		}
		
		message = "";
		// Recorded so that the input handlers interpret keys against the screen now visible.
		lastState = state;
	}

    /**
     * Handles OK on the screen recorded in lastState, using the highlighted list index from
     * RecordStorage. It either sets the next state or starts a worker thread; in the second case
     * run() sets state itself when it finishes.
     */
    private void handleResult() {
		int i = RecordStorage.selectedIndex;
		switch (lastState) {
			case STATE_MESSAGE_PAGES:
				if (pageIndex >= 0) {
					// Page type 2 opens the e-mail dialog, and type 4 shows a message before the
					// name dialog; both drop the remaining pages. Any other type moves to the next
					// page and returns to returnState after the last one.
					if (pageTypes[pageIndex] == 2) {
						state = STATE_LOGIN_EDIT;
						dialogType = 131;
						pageIndex = -1;
						pageTypes = null;
						pageNames = null;
					} else if (pageTypes[pageIndex] == 4) {
						message = ResourceLoader.getString(137);
						state = STATE_MESSAGE_REINIT;
						retryState = STATE_LOGIN_EDIT;
						dialogType = 129;
						pageIndex = -1;
						pageTypes = null;
						pageNames = null;
					} else {
						pageIndex++;
						if (pageIndex >= pageTypes.length) {
							pageIndex = -1;
							pageTypes = null;
							pageNames = null;
							state = returnState;
						} else {
							state = STATE_MESSAGE_PAGES;
						}
					}
				}
				break;
				
			case STATE_MESSAGE_REINIT:
				state = retryState;
				break;
		
			case STATE_ACTION_MENU:
                // Example: with no stored score, rowOffset is 1, so list row 0 maps to action 1
                // and starts request 81921.
                if (i + rowOffset == 0) {
					requestType = 73729;
 					worker = new Thread(this);
					worker.start();
                } else if (i + rowOffset == 1) {
					requestType = 81921;
 					worker = new Thread(this);
					worker.start();
				} else if (i + rowOffset == 2) {
					requestType = 81922;
 					worker = new Thread(this);
					worker.start();
				} else {
					// The last row starts the login: a message screen whose confirm leads to the
					// name dialog.
					message = ResourceLoader.getString(137);
					state = STATE_MESSAGE_REINIT;
					retryState = STATE_LOGIN_EDIT;
					dialogType = 129;
				}
                break;      

			case STATE_SELECT_BOARD:
				// The highlighted row becomes the board index used by later requests.
				selectedIndex = i;
				state = STATE_ACTION_MENU;       
                break;        
				
			case STATE_PROCESSING:
                break;
			
			case STATE_SCORE_TEXT:
				break;

			case STATE_MESSAGE:
				break;
				
			case STATE_LOGIN_EDIT:
				// Name and then key are collected in two dialogs; request 257 sends both only
				// after the key has been entered.
				if (dialogType == 129) {
					enteredName = RecordStorage.getString(0);
					state = STATE_LOGIN_EDIT;
					dialogType = 130;
				} else if (dialogType == 130) {
					enteredKey = RecordStorage.getString(0);
					requestType = 257;
 					worker = new Thread(this);
					worker.start();
				} else if (dialogType == 131) {
					enteredEmail = RecordStorage.getString(0);
					requestType = 4097;
 					worker = new Thread(this);
					worker.start();
				}
                break;      
		}
	}
    
    /**
     * Records a finished game's result for board, ready for request 73729. result[0] is the score,
     * and result[1], when present, is the level; a one-element array gives level 0. Example: score
     * 5 and level 3 give scoreAndLevel 5 * 2^32 + 3 = 21474836483. It always returns 1.
     */
    public int storeResult(int board, int[] result, String message) {
		selectedIndex = board;
    	this.scores[selectedIndex] = result[0];
    	try {
    		levels[selectedIndex] = result[1];
    		scoreAndLevel = ((long) this.scores[selectedIndex] << 32) + levels[selectedIndex];
    	} catch (ArrayIndexOutOfBoundsException e) {
    		levels[selectedIndex] = 0;
    		scoreAndLevel = (long) this.scores[selectedIndex] << 32;
    	}
		return 1;
	}
    
	public void shutdown() {
	}

	/**
	 * Runs on the UI loop: builds a pending state, then either answers a queued OK or lets the
	 * screen update.
	 */
	public void update(int dt, int totalTime) {
		int shown = state;
		if (shown != STATE_NONE) {
			buildScreen();
			// a state the worker set meanwhile is built on the next pass
			if (state == shown) state = STATE_NONE;
		}
		
		if (pendingBack) {
			handleResult();
			pendingBack = false;
		} else {
			screen.update(dt, totalTime);
		}
	}
	
	/**
	 * Forwards the action queued by buildScreen once, then clears it.
	 */
	public void tick() {
		if (pendingAction != STATE_NONE) {
			screen.dispatch(pendingAction);
			pendingAction = STATE_NONE;
		}
	}

	public void render(Graphics g, boolean forced) {
		MenuView.paint(g);
	}
	
	/**
	 * OK is deferred to the next update through pendingBack. CANCEL during an edit dialog goes to
	 * the text field; otherwise it flags a running worker and shows STATE_MESSAGE. BACK follows
	 * nextState, except on a server page of type 2 or 4, where it skips that page; on other page
	 * types BACK does nothing.
	 */
	public void onCommand(Command c) {
		switch (c.getCommandType()) {
			case Command.CANCEL:
				if (lastState == STATE_LOGIN_EDIT) {
					screen.onCommand(c);
				} else {
					if (worker != null) cancelled = true;
					state = STATE_MESSAGE;
				}
				break;
			
			case Command.OK:
				pendingBack = true;
				break;
			
			case Command.BACK:
				if (lastState == STATE_MESSAGE_PAGES && pageIndex >= 0) { 
					if (pageTypes[pageIndex] == 2 || pageTypes[pageIndex] == 4) {
						pageIndex++;
						if (pageIndex >= pageTypes.length) {
							pageIndex = -1;
							pageTypes = null;
							pageNames = null;
							state = returnState;
						} else {
							state = STATE_MESSAGE_PAGES;
						}
					}
				} else {
					state = nextState;
				}
				break;
			
			default:
				break;
		}
	}
	
	/**
	 * Value 11 set to 1 opens the menu once, because it is reset to 0 here; any other value
	 * submits the current board's score at once with request 73729.
	 */
	public void onEnter() {
		int requestedBoard = RecordStorage.getValue(11);
		if (requestedBoard == 1) {
			if (rows > 1) {
				state = STATE_SELECT_BOARD;
			} else {
				state = STATE_ACTION_MENU;
				selectedIndex = 0;
			}
			RecordStorage.setValue(11, 0);
		} else {
			requestType = 73729;
			worker = new Thread(this);
			worker.start();
		}
	}
	
	/**
	 * Key 5 and fire confirm like OK, except in an edit dialog, where they go to the text field.
	 */
	public void onKeyDown(int keyCode, int gameAction) {
		if ((keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) && lastState != STATE_LOGIN_EDIT) {
			pendingBack = true;
		} else {
			screen.onKeyDown(keyCode, gameAction);
		}
	}
	public void onKeyUp(int keyCode, int gameAction) {}
	public void onKeyRepeat(int keyCode, int gameAction) {}
	
	
	/**
	 * Reads name, key and e-mail, in that order, from record 1 of store "tmcz". Returns false if
	 * the store or record is absent or unreadable, and any fields already read stay set.
	 */
	private boolean loadAccount() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("tmcz", false);
			byte[] data = rs.getRecord(1);
			rs.closeRecordStore();
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			accountName = in.readUTF();
			accountKey = in.readUTF();
			accountEmail = in.readUTF();
			in.close();
		} catch (Exception e) {
			// rs is null when opening failed; the inner catch absorbs that.
			try { rs.closeRecordStore(); } catch (Exception ee) {}
			return false;
		}
		return true;
	}
	
	/**
	 * Writes the same three-string layout that loadAccount reads; if name or key is null, both are
	 * stored empty. Errors are dropped.
	 */
	private void saveAccount() {
		RecordStore rs = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(baos);
			if (accountName != null && accountKey != null) {
				out.writeUTF(accountName);
				out.writeUTF(accountKey);
			} else {
				out.writeUTF("");
				out.writeUTF("");
			}
			out.writeUTF(accountEmail);
			byte[] b = baos.toByteArray();
			// the record is replaced in place, so a failed write keeps the old account
			rs = RecordStore.openRecordStore("tmcz", true);
			// An empty store has no record 1 yet, so the first save adds it.
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, b, 0, b.length);
			} else {
				rs.addRecord(b, 0, b.length);
			}
			rs.closeRecordStore();
			out.close();
			baos.close();
		} catch (Exception e) {
			try { rs.closeRecordStore(); } catch (Exception ee) {}
		}
	}

	/**
	 * Worker body: builds and sends one request for requestType, parses the reply, then sets
	 * message, state and account fields for the UI thread. The canvas is inactive while it runs. A
	 * failed attempt goes round the outer loop again until 4 seconds have passed since the start,
	 * unless it is cancelled.
	 */
	public void run() {
		DataInputStream in = null;
		DataOutputStream out = null;
		HttpConnection c = null;
        DataOutputStream os = null;
		ByteArrayOutputStream baos = null;
		state = STATE_PROCESSING;
		canvas.setActive(false);
		String infoMessage = null;
		boolean failure = false;
		entries = null;
		// Status code from the reply; its value picks the next screen.
		int stamp = 0;
		byte[] data;
		long startTime = System.currentTimeMillis();
		while(true) {
			try {
				// wait until a cancelled request has finished
				while (cancelled) {}

				// COMPILE PACKET
				baos = new ByteArrayOutputStream();
				// Request header: the request code, then a count of 7 key/value string pairs that
				// describe the device.
				out = new DataOutputStream(baos);
				out.writeInt(requestType);
				out.writeShort(7);
				out.writeUTF("account");
				out.writeUTF("no_account");
				out.writeUTF("imei");
				out.writeUTF("NA");
				out.writeUTF("microedition.configuration");
				out.writeUTF(System.getProperty("microedition.configuration"));
				out.writeUTF("microedition.profiles");
				out.writeUTF(System.getProperty("microedition.profiles"));
				out.writeUTF("microedition.platform");
				String s = System.getProperty("microedition.platform");
				out.writeUTF((s == null) ? "NA" : s);
				out.writeUTF("microedition.locale");
				s = System.getProperty("microedition.locale");
				out.writeUTF((s == null) ? "NA" : s);
				out.writeUTF("microedition.encoding");
				out.writeUTF(System.getProperty("microedition.encoding"));

				// Saved credentials, then fixed fields and the 1-based board number.
				out.writeUTF(accountName);
				out.writeUTF(accountKey);
				out.writeInt(1);
				out.writeInt(25);
				out.writeInt(selectedIndex + 1); // scoreboard #
				out.writeShort(1);
				out.writeUTF("JohnnyCrash");
				out.writeUTF("CX65");
				out.writeUTF("CX65");
				// Concatenating with an empty string turns a missing property into the text "null"
				// instead of passing null to writeUTF.
				out.writeUTF(midlet.getAppProperty("MIDlet-Jar-URL") + "");

				// Per-request payload: 257 carries the entered name and key, 4097 the entered
				// e-mail, and 73729 the score, the time and the data block.
				switch (requestType) {
					case 257:
						out.writeUTF(enteredName);
						out.writeUTF(enteredKey);
						break;
						
					case 4097:
						out.writeUTF(enteredEmail);
						break;
							
					case 73729:
						out.writeLong(scoreAndLevel);
						out.writeLong(System.currentTimeMillis());
						out.writeLong(dataLength);
						out.write(dataBlock, 0, dataLength);
						out.writeByte(0); out.writeByte(5);
						out.writeUTF("");
						break;
					
					case 81921:
					case 81922:
						out.writeByte(0); out.writeByte(5);
						out.writeUTF("");
						break;
					
					default:
						break;
				}
				out.flush();

				// obfuscate
				data = baos.toByteArray();
				// Each byte is XORed with a key and then rotated right; the starting key (1 to
				// 253) and rotation (1 to 7) lead the packet. For each byte the key rises by 1 and
				// the rotation by 1 modulo 8, and at rotation 0 only the XOR applies. Example: key
				// 3, rotation 1 and byte 0x10 give 0x13, rotated to 0x89.
				byte[] packet = new byte[data.length + 2];
				Random random = new Random(System.currentTimeMillis());
				byte key = (byte)(1 + Math.abs(random.nextInt() % 0xfd));
				byte shift = (byte)(1 + Math.abs(random.nextInt() % 7));
				packet[0] = key; packet[1] = shift;
				for (int j = 0; j < data.length; j++) {
					int x = (data[j] ^ key) & 0xff;
					packet[j+2] = (byte)((x >> shift) | (x << (8 - shift)));
					key = (byte)(key + 1); shift = (byte)((shift + 1) % 8);
				}

				String url = "http://www.scoreboard.example/c.x";
				// One request is sent; the loop ends when url is cleared after a parsed reply, on
				// stamp 66051, on failure or on cancellation.
				while (url != null && !failure && !cancelled) {
					c = (HttpConnection)Connector.open(url, Connector.READ_WRITE);
					c.setRequestMethod("POST");
					os = c.openDataOutputStream();
					// Cancellation is checked between blocking steps; the thrown exception ends
					// the attempt through the catch below.
					if (cancelled) throw new Exception("Cancelled");
					os.write(packet); os.flush();
					c.getResponseCode();
					if (cancelled) throw new Exception("Cancelled");
					in = c.openDataInputStream();

					// Reply: a page count, then pages made of type, length and body. Types 1 and 2
					// carry a text; type 4 also carries new credentials, which are saved at once.
					// Unknown types are skipped by length and keep type 0. A negative count throws
					// and counts as a failure.
					byte pageCount = in.readByte();
					pageNames = new String[pageCount];
					pageTypes = new int[pageCount];
					for (int j = 0; j < pageCount; j++) {
						short pageType = in.readShort();
						short length = in.readShort();
						switch (pageType) {
							case 1:
							case 2:
								pageTypes[j] = pageType;
								pageNames[j] = in.readUTF();
								break;
								
							case 4:
								pageTypes[j] = pageType;
								pageNames[j] = in.readUTF();
								accountName = in.readUTF();
								accountKey = in.readUTF();
								saveAccount();
								break;
								
							default:
								in.skipBytes(length);
								pageNames[j] = "?";
								break;
						}
					}
					// Stamp 66051 marks the reply as failed.
					stamp = in.readInt();
					if (stamp == 66051) {
						failure = true;
						break;
					}
					url = null;
				}
				if (cancelled) throw new Exception("Cancelled");
				
				// Stamp 300 carries a message for any request; otherwise what follows depends on
				// requestType and stamp.
				if (stamp == 300) {
					infoMessage = in.readUTF();
				} else {
					switch (requestType) {
						case 1:
						case 257:
							infoMessage = in.readUTF();
							break;
						
						case 4097:
							infoMessage = in.readUTF();
							break;
							
						case 73729:
						case 81921:
						case 81922:
							switch (stamp) {
								case 266:
								case 298:
									infoMessage = in.readUTF();
									break;
									
								case 270:
								case 299:
									// Two ints are skipped before the entry count; reading stops
									// early on cancellation, which leaves later entries null.
									in.readInt(); in.readInt();
									int count = in.readInt();
									entries = new String[count];
									for (int j = 0; j < count; j++) {
										if (cancelled) break;
										entries[j] = in.readUTF();
									}
									break;
								
								default:
									break;
							}
							break;

						default:
							break;
					}
				}
			}
			catch (Exception e) {
				// Any I/O or parse error, including the Cancelled exceptions above, ends the
				// attempt as a failure.
				failure = true;
			}
			finally {
				// The streams and the connection are closed after every attempt, and close errors
				// are ignored.
				if (baos != null) {
					try {
						baos.close();
						baos = null;
					} catch (Exception e) {}
				}
				if (out != null) {
					try {
						out.close();
						out = null;
					} catch (Exception e) {}
				}
				if (os != null) {
					try {
						os.close();
						os = null;
					} catch (Exception ex) {}
				}
				if (c != null) {
					try {
						c.close();
						c = null;
					} catch (Exception e) {}
				}
				if (in != null) {
					try {
						in.close();
						in = null;
					} catch (Exception e) {}
				}
			}
			// Only failures repeat, and only within 4 seconds of the start.
			if (!cancelled && failure && System.currentTimeMillis() - startTime < 4000) continue;
			// PARSE ANSWER
			// 2 = cancelled, 1 = failed, 0 = completed
			int type = cancelled ? 2 : (failure ? 1 : 0);
			worker = null;
			message = infoMessage;
			retryState = STATE_ACTION_MENU;
			if (type == 1) {
				// A failure without server text falls back to string 143.
				if (message == null) {
					message = ResourceLoader.getString(143);
				}
				state = STATE_MESSAGE;
			} else if (stamp == 300) {
				state = STATE_MESSAGE;
			} else if (type == 0) {
				switch (requestType) {					
					case 1:
					case 257:
						// Stamps 290 and 292 accept the entered name and key as the saved account.
						switch (stamp) {
							case 290:
							case 292:
								state = STATE_MESSAGE_REINIT;
								worker = null;
								accountName = enteredName;
								accountKey = enteredKey;
								saveAccount();
								break;
							
							default:
								state = STATE_MESSAGE;
								worker = null;
								break;
						}
						break;
					
					case 4097:
						// Stamp 288 reopens the e-mail dialog after the message and clears the
						// stored e-mail; any other stamp keeps the entered one. Either way the
						// account is saved.
						switch(stamp) {
							case 288:
								state = STATE_MESSAGE_REINIT;
								retryState = STATE_LOGIN_EDIT;
								dialogType = 131;
								accountEmail = "";
								break;
								
							default:
								accountEmail = enteredEmail;
								state = STATE_MESSAGE_REINIT;
								break;
						}
						saveAccount();
						break;
							
					case 73729:
						// reset the stored score
						scores[selectedIndex] = 0;
						levels[selectedIndex] = 0;
						// Stamp 270 shows the returned entries one per line; other stamps show the
						// server message on a confirm screen.
						switch (stamp) {
							case 270:
								scoreText = "";
								for (int j= 0; j < entries.length; j++) {
									scoreText = scoreText + entries[j] +  "\\n";
								}
								entries = null;
								state = STATE_SCORE_TEXT;
								break;
							
							case 299:
								state = STATE_MESSAGE_REINIT;
								break;
								
							default:
								state = STATE_MESSAGE_REINIT;
								break;
						}
						break;

					case 81921:
						switch (stamp) {
							case 266:
								state = STATE_MESSAGE_REINIT;
								break;

							case 270:
								scoreText = "";
								for (int j= 0; j < entries.length; j++) {
									scoreText = scoreText + entries[j] +  "\\n";
								}
								entries = null;
								state = STATE_SCORE_TEXT;
								break;
							
							default:
								state = STATE_MESSAGE_REINIT;
								break;
						}
						break;

					case 81922:
						switch (stamp) {
							case 266:
							case 298:
								state = STATE_MESSAGE_REINIT;
								break;
							
							case 299:
								if (entries != null) {
									scoreText = "";
									for (int j= 0; j < entries.length; j++) {
										// Entries are numbered from 1, so the first line starts
										// with "1. ".
										scoreText = scoreText + (j + 1) + ". " + entries[j] +  "\\n";
									}
									entries = null;
								}
								state = STATE_SCORE_TEXT;
								break;
							
							default:
								state = STATE_MESSAGE_REINIT;
								break;
						}
						break;
						
					default:
						state = STATE_MESSAGE_REINIT;
						break;
				}
			}

			// Server pages come first: they are shown from the start, and the computed state
			// resumes after the last one.
			if (pageTypes != null && pageTypes.length > 0) {
				pageIndex = 0;
				returnState = state;
				state = STATE_MESSAGE_PAGES;
			}
			
			// Clearing worker and cancelled lets a later request run, and the canvas is made
			// active again.
			worker = null;
			cancelled = false;
			canvas.setActive(true);
			return;
		}
	}
}
