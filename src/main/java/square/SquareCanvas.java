/*
 * Runs a falling-block matching game on a 128-by-128 canvas. A vertical stack of three coloured
 * cells falls through a 6-column, 13-row board, and runs of three equal colours in a column, row
 * or diagonal are cleared. A worker thread in run() switches between a falling phase, which lowers
 * the piece through dropPiece on a level-based timer, and a resolving phase, which marks matches
 * with markMatches, removes them, lets blocks settle and scores the chain. Key presses reach
 * onTrigger on the UI thread; onTrigger and dropPiece are synchronized on the canvas, so moves and
 * drops never interleave. paint reads flags set by the worker to redraw only changed cells, and
 * otherwise draws the menu, help pages, game-over screen or the full frame.
 */
package square;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class SquareCanvas extends Canvas implements Runnable, CommandListener, TriggerListener{
	/**
	 * Indexed board[column][row] from 0, where 0 is empty and 1 to 6 are colour codes; drawCell
	 * shows cell (c, r) at grid position (c+1, r+1).
	 */
	int[][] board; //board[6][13]
	/**
	 * Colours of the falling stack from top to bottom, with index i drawn at screen row row+i.
	 * They are all 0 after a level-up, which marks the special piece that markMatches handles.
	 */
	int[] currentPieces;
	/**
	 * Preview of the following piece, shown at grid column 9 by drawNextPieces.
	 */
	int[] nextPieces;


	
	/**
	 * Same shape as board; markMatches sets the cells to remove, and run empties those cells and
	 * resets the entries.
	 */
	boolean[][] clearMask;

	/**
	 * Counted from 1 to 6; the board column index is column-1.
	 */
	int column; //当前所在列
	/**
	 * Screen row of the stack's top cell, negative while the stack is above the board; the stack
	 * covers board rows row-1 to row+1.
	 */
	int row; //当前所在横行

	int score; //分
	int clearedCount; //已消块数
	int level; //级别
	/**
	 * Set to 1 when a piece lands and raised by one after each clearing pass, so later links of a
	 * chain score more.
	 */
	int combo; //连击
	int startLevel; //开始级别值
	
	boolean soundOn; //声音开？关？
	int helpPage = 1;	//帮助页
	boolean falling; //下落中？
	boolean resolving; //消块中？
	
	/**
	 * One-shot flags: paint draws one partial frame for each flag and then clears it.
	 */
	boolean redrawMarked = false; //标出要消去的块
	boolean redrawClear = false; //重画消去的空格
	/**
	 * -1 means no block move is waiting to be drawn; movedRow is the board row the block left.
	 */
	int movedColumn = -1;//下落的块所在的列
	int movedRow = -1; //下落的块所在的横行
	
    boolean gameOver = false; //游戏结束？
	/**
	 * Volatile because the worker's loops test it while the UI thread sets and clears it.
	 */
	volatile boolean menuOpen = false; //菜单打开？
	boolean helpOpen = false; //帮助页打开？
	
	Image background, gameOverImage;

	String savedName; //记录中保存的名字
	String highScore; //记录中保存的最高分
	
	int menuIndex = 1;//菜单索引
	Thread thread;
	SquareMIDlet midlet;
	SoundManager soundManager;
	Random random = new Random(System.currentTimeMillis());
	/**
	 * Kept by the last full paint; the drawing helpers use it, including when drawNextPieces is
	 * called outside paint.
	 */
	Graphics graphics;
					
	RgbColor black = new RgbColor(0, 0, 0);
	RgbColor white = new RgbColor(255, 255, 255);
	RgbColor gray = new RgbColor(191, 191, 191);
	RgbColor red = new RgbColor(255, 0, 0);
	RgbColor yellow = new RgbColor(255, 255, 0);
	RgbColor green = new RgbColor(0, 255, 0);
	RgbColor blue = new RgbColor(63, 63, 255);
	RgbColor magenta = new RgbColor(255, 127, 255);
	RgbColor lightBlue = new RgbColor(191, 191, 255);

	PollingThread keyRepeater;

	/**
	 * The game thread is created here but started only by the start command.
	 */
	public SquareCanvas(SquareMIDlet midlet, boolean soundOn, int level) {//构造函数
        board = new int[6][13]; 
        currentPieces = new int[3];
        nextPieces = new int[3];
        clearMask = new boolean[6][13]; 
		

		this.midlet = midlet;
		this.soundOn = soundOn;

		thread = new Thread(this);

		keyRepeater = new PollingThread(this);
		keyRepeater.setDelay(300);

		keyRepeater.start();

		this.level = level;
		startLevel = level;
		// Placeholder until rollNextPieces puts the first piece at row -2.
		row=-3;
		soundManager= new SoundManager();
		try{
			background=Image.createImage("/mg.png");
			gameOverImage=Image.createImage("/gameover.png");
		}catch(Exception e){
			e.printStackTrace();
		}
		// Fills the preview with colour codes 1 to 6 before the first piece is rolled.
		for (int i = 0; i < 3; i++){
			nextPieces[i] = Math.abs(random.nextInt()) % 6 + 1;
		}
	}
    
    
	/**
	 * Draws one mode per call, tested in this order: marked cells, emptied cells, one moved block,
	 * game over, menu or help, full frame. The first three modes paint only the cells involved
	 * over the current screen, then return.
	 */
	public void paint(Graphics g) {
		if (redrawMarked) {
			for (int c = 0; c < 6; c++) {
				for (int r = 0; r < 13; r++) {
					if (clearMask[c][r]) {
						// Code -2 draws a black X over the cell.
						drawCell(c + 1, r + 1, -2);
					}
				}
			}

			redrawMarked = false;

			return;
		}

		if (redrawClear) {
			for (int c = 0; c < 6; c++) {
				for (int r = 0; r < 13; r++) {
					if (board[c][r] == 0) {
						// Code -1 fills the cell with the background gray.
						drawCell(c + 1, r + 1, -1);
					}
				}
			}

			redrawClear = false;

			return;
		}

		// Erases the cell the block left and redraws it one row lower; for example movedColumn 2
		// and movedRow 5 erase grid (3,6) and draw board[2][6] at grid (3,7).
		if (movedColumn >= 0 && movedRow >= 0) {
			drawCell(movedColumn + 1, movedRow + 1, -1);
			drawCell(movedColumn + 1, movedRow + 2,
					board[movedColumn][movedRow + 1]);

			movedRow = -1;
			movedColumn = -1;

			return;
		}
		
	    // The stored record is re-read on every game-over paint, and a missing record counts as 0.
	    // If the stored score is at least this game's score, the picture is shown; otherwise the
	    // score form takes over.
	    if(gameOver ==true){
	 		loadRecords("store1");
	 		if(highScore==null){
	 			highScore="0";
			}
			if (Integer.parseInt(highScore)>=score) {
				g.setColor(255,255,255);
				g.fillRect(0,0,128,128);
				g.setColor(0,0,0);
				g.drawImage(gameOverImage,0,0,Graphics.TOP|Graphics.LEFT);
				
				return;
			}else{
				// The score form replaces this canvas for good, so its key repeater ends here.
				keyRepeater.stopPolling();
				midlet.showScore(soundOn,score);
				
				return;				
			}
			
		}
	    
               
        // Draws a 60-by-80 menu box with four entries; the entry at menuIndex is drawn in dark red
        // and the rest in gray, and the sound label follows soundOn.
        if (menuOpen == true) {      	
        	g.setColor(210,210,210);
        	g.fillRect(32,5,60,80);
        	g.setColor(0,0,0);
        	g.drawRect(32,5,60,80);
        	g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
           	if(menuIndex==1){        		
        		g.setColor(153,51,51);
        		g.drawString("继续",36,15,Graphics.TOP|Graphics.LEFT);
        		g.setColor(150,150,150);
        		g.drawString("重新开始",36,30,Graphics.TOP|Graphics.LEFT);
        		if(soundOn==true){ 		
        			g.drawString("声音（开）",36,45,Graphics.TOP|Graphics.LEFT);
        		}else{
        			g.drawString("声音（关）",36,45,Graphics.TOP|Graphics.LEFT);
        		};
            	
        		g.drawString("帮助",36,60,Graphics.TOP|Graphics.LEFT);
        	}else if(menuIndex==2){ 
        		g.setColor(150,150,150);
        		g.drawString("继续",36,15,Graphics.TOP|Graphics.LEFT);
        		g.setColor(153,51,51);
        		g.drawString("重新开始",36,30,Graphics.TOP|Graphics.LEFT);
        		g.setColor(150,150,150);
        		if(soundOn==true){    		
        			g.drawString("声音（开）",36,45,Graphics.TOP|Graphics.LEFT);
        		}else{
        			g.drawString("声音（关）",36,45,Graphics.TOP|Graphics.LEFT);
        		};        		
        		g.drawString("帮助",36,60,Graphics.TOP|Graphics.LEFT);       		
        	}else if(menuIndex==3){	
        		g.setColor(150,150,150);
        		g.drawString("继续",36,15,Graphics.TOP|Graphics.LEFT);
        		g.drawString("重新开始",36,30,Graphics.TOP|Graphics.LEFT);
        		g.setColor(153,51,51);
        		if(soundOn==true){      			
        			g.drawString("声音（开）",36,45,Graphics.TOP|Graphics.LEFT);
        		}else{
        			g.drawString("声音（关）",36,45,Graphics.TOP|Graphics.LEFT);
        		}
        		g.setColor(150,150,150);
        		g.drawString("帮助",36,60,Graphics.TOP|Graphics.LEFT);
        	}else if(menuIndex==4){
           		g.setColor(150,150,150);
        		g.drawString("继续",36,15,Graphics.TOP|Graphics.LEFT);
        		g.drawString("重新开始",36,30,Graphics.TOP|Graphics.LEFT);
        		if(soundOn==true){    		
        			g.drawString("声音（开）",36,45,Graphics.TOP|Graphics.LEFT);
        		}else{
        			g.drawString("声音（关）",36,45,Graphics.TOP|Graphics.LEFT);
        		};        		
        		g.setColor(153,51,51);
        		g.drawString("帮助",36,60,Graphics.TOP|Graphics.LEFT);
         	};

            // Help can only open from the menu, so it is drawn inside this branch. A small down
            // triangle means a next page exists, and an up triangle means a previous one.
            if(helpOpen ==true){
                g.setColor(210,210,210);
            	g.fillRect(0,0,128,128);
            	g.setColor(153,51,51);
     	        g.drawString("游戏帮助", 30,0,Graphics.TOP|Graphics.LEFT);
     	        if(helpPage==1){
     	        	g.drawString("游戏规则:", 8,20,Graphics.TOP|Graphics.LEFT);
     	            g.drawString("有序排列落下的方块", 8, 35, Graphics.TOP|Graphics.LEFT);
     	            g.drawString("在横、竖，斜45度上", 8, 50, Graphics.TOP|Graphics.LEFT);
     	            g.drawString("三个及三个以上相同", 8, 65, Graphics.TOP|Graphics.LEFT);
     	            g.drawString("颜色方块可消去。", 8, 80, Graphics.TOP|Graphics.LEFT);
     	            g.drawLine(100,84,106,84);
     	            g.drawLine(100,84,103,90);
     	            g.drawLine(106,84,103,90);
     	        }else if(helpPage==2){
     	            g.drawLine(100,20,106,20);
     	            g.drawLine(100,20,103,14);
     	            g.drawLine(106,20,103,14);
                	g.drawString("按键说明:", 8, 20, Graphics.TOP|Graphics.LEFT);
                	g.drawString("数字键4左移", 8, 35, Graphics.TOP|Graphics.LEFT);
                	g.drawString("数字键6右移", 8, 50, Graphics.TOP|Graphics.LEFT);
                	g.drawString("键8加快下落速度", 8, 65, Graphics.TOP|Graphics.LEFT);
                	g.drawString("键2改变方块排列", 8,80,Graphics.TOP|Graphics.LEFT);
     	            g.drawLine(100,84,106,84);
     	            g.drawLine(100,84,103,90);
     	            g.drawLine(106,84,103,90);                	
     	        }else if(helpPage==3){
     	            g.drawLine(100,20,106,20);
     	            g.drawLine(100,20,103,14);
     	            g.drawLine(106,20,103,14);
                    g.drawString("Example Games Ltd.", 8, 20, Graphics.TOP|Graphics.LEFT);
                    g.drawString("Nokia 6610,7210", 8, 35, Graphics.TOP|Graphics.LEFT);
                    g.drawString("www.examplegames.example", 8, 50, Graphics.TOP|Graphics.LEFT);
                    g.drawString("Example Games  2003-04", 8, 65, Graphics.TOP|Graphics.LEFT);
                    g.drawString("All right reserved.", 8, 80, Graphics.TOP|Graphics.LEFT);
     	        }	                        	
        	}
        return;
    }

		// Stored so drawLine, drawCell and clearBackground can draw without a Graphics argument.
		graphics = g;
		
	    // Frame edges sit just outside the cells: grid column 1 starts at x 43, column 6 ends at x
	    // 84, and row 13 ends at y 92.
	    int left = 42, right = 86, top = 1, bottom = 94; //坐标 T 1 B 94 L 42 R 86

		clearBackground();
		graphics.drawImage(background,0,0,Graphics.TOP|Graphics.LEFT);
		// Dark top and left edges with light bottom and right edges give the well a sunken look.
		drawLine(black, left, top, right, top);
		drawLine(black, left, top, left, bottom);
		drawLine(white, right, bottom, left, bottom);
		drawLine(white, right, bottom, right, top);

		for (int c = 0; c < 6; c++) {
			for (int r = 0; r < 13; r++) {
				if (board[c][r] > 0) {
					drawCell(c + 1, r + 1, board[c][r]);
				}
			}
		}
						
              
      				
        int alignTop = Graphics.TOP|Graphics.LEFT;
        graphics.setColor(0,0,0);
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    	graphics.setFont(f);
        graphics.drawString(String.valueOf(score), 8,20, alignTop);
        graphics.drawString(String.valueOf(clearedCount), 8,50, alignTop);
        graphics.drawString(String.valueOf(level), 8,82, alignTop);

		// Only cells at screen row 1 or lower are drawn. At row -2 nothing shows; at row 0 the
		// lower two cells show at rows 1 and 2.
		for (int i = 0; i < 3; i++) {
			if (row + i > 0) {
				drawCell(column, row + i, currentPieces[i]);
			}
		}

		drawNextPieces();
	}

	public void run() {

		// While falling or resolving is set, the thread stays in the outer loop even with the menu
		// open, so clearing menuOpen resumes the inner loops. It leaves run() only when neither
		// falling nor resolving holds.
		while (falling || resolving) {
			// Drops once every 2000/(level+1) ms, for example 2000 ms at level 0 and 500 ms at
			// level 3. dropPiece ends this loop by clearing falling when the piece lands.
			while (falling && !menuOpen) {
				try {
					thread.sleep(2000/(level+1));
				
					dropPiece();

				} catch (Exception e) {
				}
			}

			// Each resolving pass waits 500 ms so every link of a chain can be seen.
			while (resolving && !menuOpen) {
				try {
					thread.sleep(500);

					int removedCount = 0;
					
					// markMatches returns true when nothing is marked, so this branch removes
					// matches. Because markMatches also clears resolving, the flag must be set
					// again below or the chain would stop after one pass.
					if (!markMatches()) {
						// Shows the X marks for 250 ms, then the emptied cells for another 250 ms.
						redrawMarked = true;
					    System.out.println("1");
						repaint();
						
						try {
							thread.sleep(250);
						} catch (Exception e) {
						}

						redrawClear = true;

						// Every marked cell is counted, including the already-empty cells of the
						// special all-zero piece.
						for (int c = 0; c < 6; c++) {
							for (int r = 0; r < 13; r++) {
								if (clearMask[c][r]) {
									board[c][r] = 0;
									clearMask[c][r] = false;

									removedCount++;
								}
							}
						}
						

						
						
						
						repaint();

						try {
							thread.sleep(250);
						} catch (Exception e) {
						}

						clearedCount += removedCount;
						// For example, a first pass of 3 cells with combo 1 scores 3, and a
						// chained pass of 4 cells with combo 2 scores (8-3)*2 = 10.
						score += (removedCount * 2 - 3) * combo;

						boolean fallen = false;

						// Lets blocks settle one step at a time: each column is scanned from the
						// bottom, and full passes repeat until one moves nothing. Each step is
						// painted alone with a 100 ms pause, so blocks visibly slide down.
						while (!fallen) {
					            System.out.println("3");
							fallen = true;

							for (int c = 0; c < 6; c++) {
								for (int r = 11; r >= 0; r--) {
									// r starts at 11 because the test reads row r+1, and 12 is the
									// last row.
									if (board[c][r + 1] == 0 && board[c][r] > 0) {
										board[c][r + 1] = board[c][r];
										board[c][r] = 0;

										movedColumn = c;
										movedRow = r;

										fallen = false;

										repaint();

										try {
											thread.sleep(100);
										} catch (Exception e) {
										}
									}
								}
							}
						}

						// Restores the flag that markMatches cleared, so the loop runs another
						// pass to look for chain matches.
						resolving = true;
						combo++;
							
					} else {
						// The board is stable. clearedCount is not reset between levels, so level
						// 0 ends at 70 cleared and level 1 at 140. A level-up sends an all-zero
						// piece next and leaves the preview unchanged.
						if (clearedCount >= 70 * (level + 1)) {
							level++;
							thread.sleep(2000/(level+1));
							for (int i = 0; i < 3; i++) {
								currentPieces[i] = 0;
							}
							
							column = 3;
							row = -2;
											
						} else {
							// Otherwise the preview becomes the new falling piece.
							rollNextPieces();
						}
     
						falling = true;
						resolving = false;
					}
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * All drawing helpers draw through the graphics field, not through a parameter.
	 */
	void drawLine(RgbColor c, int left, int top, int right, int bottom) {
		graphics.setColor(c.red, c.green, c.blue);

		graphics.drawLine(left, top, right, bottom);
	}
	
	void clearBackground() {
		graphics.setColor(gray.red, gray.green, gray.blue);

		graphics.fillRect(0, 0,128, 128);
	}

	void drawNextPieces() {
		for (int i = 0; i < 3; i++) {
			// Preview sits at grid column 9, rows 4 to 6, which is x 99 to 105 and y 23 to 41.
			drawCell(9, i + 4, nextPieces[i]);
		}
	}

	/**
	 * Maps 1-based grid (c, r) to a 7-pixel square with left edge c*7+36 and top edge r*7-5, so
	 * (1,1) covers x 43..49 and y 2..8. Codes -1 and -2 erase or cross out the cell; 0 to 6 fill a
	 * bevelled square, and any other code fills black.
	 */
	void drawCell(int c, int r, int value) {
		int left = c * 7 + 36;
		int right = c * 7 + 42;
		int top = r * 7 - 5;
		int bottom = r * 7 + 1;

		RgbColor color = new RgbColor(0, 0, 0);

		switch (value) {
			case 0:
				color = gray;
				break;  //灰色 
		
			case 1:
				color = red;
				break;  //红
			
			case 2:
				color = yellow;
				break; //黄
			
			case 3:
				color = green;
				break; //绿
	
			case 4:
				color = blue;
				break; //蓝色	
			
			case 5:
				color = magenta;
				break;//粉红	
				
			case 6:
				color = lightBlue;
				break;//浅蓝	
		}
		
		if (value ==-1){
			graphics.setColor(gray.red, gray.green, gray.blue);
			graphics.fillRect(left, top, 7, 7);
			
			return;
		}else if (value ==-2) {			
			drawLine(black, left, top, right, bottom);
			drawLine (black, right, top, left, bottom);
         
			return;
		} else {
			graphics.setColor(color.red, color.green, color.blue);
			graphics.fillRect(left, top, 7, 7);

			drawLine(white, left, top, right, top);
			drawLine(white, left, top, left, bottom);
			drawLine(black, right, bottom, left, bottom);
			drawLine(black, right, bottom, right, top);
		}
    
	}

	/**
	 * Moves the preview into the falling piece, rolls a new preview and places the piece at column
	 * 3, row -2. The preview is drawn at once through the stored graphics field.
	 */
	void rollNextPieces() {
		for (int i = 0; i < 3; i++) {
			currentPieces[i] = nextPieces[i];
		}

		for (int i = 0; i < 3; i++) {
			nextPieces[i] = Math.abs(random.nextInt()) % 6 + 1;		
		}

		column = 3;
		row = -2;

		drawNextPieces();
	}

	/**
	 * Each command is tested in its own if, and commands are identified by comparing against the
	 * midlet's command fields.
	 */
	public void commandAction(Command c, Displayable s) {
		// Replay follows game over, when run() has already returned because falling and resolving
		// were false; the state is reset and a new thread runs the loop.
		if (c == midlet.replayCommand) {
			rollNextPieces();

			falling = true;

			redrawMarked = false;
			redrawClear = false;

			movedColumn = -1;
			movedRow = -1;

			gameOver = false;
			menuOpen = false;
			
			level = startLevel;
			score = 0;
			clearedCount = 0;
			combo = 0;

			for (int c2 = 0; c2 < 6; c2++) {
				for (int r = 0; r < 13; r++) {
					board[c2][r] = 0;
				}
			}

			removeCommand(midlet.replayCommand);
			addCommand(midlet.menuCommand);

			try {
				thread = null;
				System.gc();

				thread = new Thread(this);
				thread.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (c == midlet.exitCommand) {
			SquareMIDlet.quit();
		}

		// First game: starts the thread created in the constructor.
		if (c == midlet.startCommand) {
			rollNextPieces();

			falling = true;

			removeCommand(midlet.startCommand);
			addCommand(midlet.menuCommand);

			thread.start();
		}

		// Once menuOpen is set, the inner loops in run() stop at their next test and the piece
		// stays where it is.
		if (c == midlet.menuCommand) {
			
			removeCommand(midlet.menuCommand);
			addCommand(midlet.selectCommand);

			menuOpen = true;

			repaint();
			Thread.yield();

		}
		// Leaving help closes the menu as well, so play continues.
		if (c ==midlet.returnToGameCommand){
			helpOpen = false;
			menuOpen =false;
			
			removeCommand(midlet.returnToGameCommand);
			addCommand(midlet.menuCommand);

			try {
				thread.start();
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}

		// menuIndex picks the action: 1 continue, 2 restart, 3 toggle sound, 4 help.
		if (c == midlet.selectCommand) {
            if(menuIndex==1){
				// Clearing menuOpen lets the waiting loops in run() continue.
				menuOpen = false;

				removeCommand(midlet.selectCommand);
				addCommand(midlet.menuCommand);

				try {
					thread.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
            }else if(menuIndex==2){
				// Restart resets the same state as replay but keeps the current thread.
				rollNextPieces();

				falling = true;

				redrawMarked = false;
				redrawClear = false;

				movedColumn = -1;
				movedRow = -1;

				gameOver = false;
				menuOpen = false;
				
				level = startLevel;
				score = 0;
				clearedCount = 0;
				combo = 0;

				for (int c2 = 0; c2 < 6; c2++) {
					for (int r = 0; r < 13; r++) {
						board[c2][r] = 0;
					}
				}

				removeCommand(midlet.selectCommand);
				addCommand(midlet.menuCommand);

				try {
					thread.start();
				} catch (Exception e) {
					e.printStackTrace();
				}           	
            }else if(menuIndex==3){
            	// The menu stays open, and the repaint below shows the new sound label.
            	soundOn= !soundOn;
            }else if(menuIndex==4){
            	helpOpen =true;
            	removeCommand(midlet.selectCommand);
				addCommand(midlet.returnToGameCommand);
            }
        	repaint();
		}

		
	}

	public void keyPressed(int keyCode) {
		
		// Key codes -2, DOWN and KEY_NUM8 move down; -1, UP and KEY_NUM2 move up.
		if (menuOpen == true && helpOpen == false){
			// Down wraps from entry 4 back to 1; Up stops at entry 1.
			switch (keyCode) {
			case -2:
			case Canvas.DOWN:
			case KEY_NUM8:
				menuIndex++;
				if (menuIndex == 5){
				  menuIndex = 1;				
				}
				break;
			case -1:
			case Canvas.UP:
			case KEY_NUM2:
	              menuIndex--;
				  if (menuIndex == 0){
					  menuIndex = 1;				
				  }
				break;
			}
			repaint();			
			return ;
		}
		
		// Help pages run 1 to 3; Down wraps from 3 to 1, and Up stops at page 1.
		if (helpOpen == true){
			switch (keyCode) {
			case -2:
			case Canvas.DOWN:
			case KEY_NUM8:
				helpPage++;
				if (helpPage == 4){
				  helpPage = 1;				
				}
				break;
			case -1:
			case Canvas.UP:
			case KEY_NUM2:
	              helpPage--;
				  if (helpPage == 0){
					  helpPage = 1;				
				  }
				break;
			}
			repaint();			
			return ;
		}
		
		// The raw key code goes to onTrigger, which accepts both raw codes and game actions, while
		// the repeater receives only the game action.
		onTrigger(keyCode);
		keyRepeater.setPending(getGameAction(keyCode));
		
	}

	public void keyReleased(int keyCode) {
		keyRepeater.acknowledge(getGameAction(keyCode));
		
	}

	/**
	 * Ignored unless a piece is falling. action may be a raw key code or a Canvas game action, so
	 * each case lists both kinds.
	 */
	public synchronized void onTrigger(int action) {

		if (resolving || !falling) {
			return;
		}

		// Set to 1 when a move or rotation is accepted, which triggers the repaint.
		int acceptable = 0;

		int oldColumn = column;
		int oldRow = row;

		switch (action) {
		case -4:
		case Canvas.RIGHT:
		case KEY_NUM6:
			acceptable = 1;

			// Right stops at column 6. Otherwise, each stack cell already on the board checks its
			// right neighbour, which is 0-based column column; for example column 3 at row 4
			// checks board[3][3..5].
			if (column == 6) {
				acceptable = 0;
			} else {
				for (int i = 0; i < 3; i++) {
					if (row + i - 1 >= 0) {
						if (board[column][row + i - 1] > 0 && row + i >= 1) {
							acceptable = 0;
						}
					}
				}
			}

			if (acceptable == 1) {
				column++;
				
			}

			break;
		case -3:
		case Canvas.LEFT:
		case KEY_NUM4:
			acceptable = 1;

			// Mirror of the right move: stops at column 1 and checks 0-based column column-2.
			if (column == 1) {
				acceptable = 0;
			} else {
				for (int i = 0; i < 3; i++) {
					if (row + i - 1 >= 0) {
						if (board[column - 2][row + i - 1] > 0 && row + i >= 1) {
							acceptable = 0;
						}
					}
				}
			}

			if (acceptable == 1) {
				column--;
			}

			break;
		case -1:
		case Canvas.UP:
		case KEY_NUM2:			
			// Rotates colours downward, so [a,b,c] becomes [c,a,b]; the cells stay in place, so no
			// collision check is needed.
			int temp = currentPieces[2];

			currentPieces[2] = currentPieces[1];
			currentPieces[1] = currentPieces[0];
			currentPieces[0] = temp;

			acceptable = 1;

			break;
		}
		
		if (acceptable != 0) {
			repaint();

		}

		// Soft drop: lowers the piece one row now, in addition to the timer.
		if (action == Canvas.DOWN || action == KEY_NUM8 || action == -2) {
			dropPiece();
		}
	}

	/**
	 * Lands the piece when its bottom cell, at board row row+1, is on row 12 (row is 11) or rests
	 * on a filled cell; otherwise moves it down one row.
	 */
	synchronized void dropPiece() {
		System.out.println(row);
		if (row == 11 || board[column - 1][row + 2] > 0) {
			// Only cells at board row 0 or lower are written; parts still above the board are
			// discarded.
			for (int i = 0; i < 3; i++) {
				if (row + i - 1 >= 0) {
					board[column - 1][row + i - 1] = currentPieces[i];
				}
			}
			System.out.println(row);
			// Landing with row at most 1 leaves the top cell at board row 0 or above, which ends
			// the game. Otherwise resolving starts with combo 1.
			if (row <= 1) {
				falling = false;
				resolving = false;				
				gameOver = true;
				// Swapped here, not in paint: changing commands repaints the canvas, and the
				// game-over picture stays until replay clears gameOver.
				removeCommand(midlet.menuCommand);
				addCommand(midlet.replayCommand);

				repaint();
				Thread.yield();
			} else {
				resolving = true;
				falling = false;

				combo = 1;
			}
		} else {
			row++;

			repaint();
		}
	}

	/**
	 * Returns true when nothing is marked. Rebuilds clearMask from scratch and clears resolving as
	 * a side effect.
	 */
	boolean markMatches() {
	    boolean none = true;
	   
		resolving = false;

		for (int c = 0; c < 6; c++) {
			for (int r = 0; r < 13; r++) {
				clearMask[c][r] = false;
			}
		}
        

		// Marks the special piece's three cells and every cell matching the colour just below it;
		// a piece landing on the bottom row gives -1, which matches nothing. row is at least 2
		// here, so the indexes stay on the board. Setting -1 runs this only once for each piece.
		if (currentPieces[0] == 0) {//处理白棋，消去与其下方方块同色的所有方块
			int nextValue;
			if  (row+2 <13){
				nextValue= board[column - 1][row + 2];	
			}else{
				nextValue =-1;
			}
				
            for (int r = 0;r< 3;r++){
            	clearMask[column - 1][row + r - 1] = true;	
            }
            
			for (int c = 0; c < 6; c++) {
		        for (int r = 0; r < 13; r++) {
					if (board[c][r] == nextValue) {
						clearMask[c][r] = true;
					}
				} 	
			}
			none = false;
			currentPieces[0]=-1;						
		} //处理白棋结束
		
		// Windows of three overlap, so a run of four in a column is marked by two windows; r stops
		// at 10 to keep r+2 within row 12.
		for (int c = 0; c < 6; c++) {//纵向处理
			for (int r = 0; r < 11; r++) {
				if (board[c][r] > 0 && board[c][r] == board[c][r + 1]
						&& board[c][r + 1] == board[c][r + 2]) {
					clearMask[c][r] = true;
					clearMask[c][r + 1] = true;
					clearMask[c][r + 2] = true;

					none = false;
				}
			}
		}//处理纵向结束

		// c stops at 3 so c+2 stays within column 5.
		for (int c = 0; c < 4; c++) {
			for (int r = 0; r < 13; r++) {  //横向处理
				if (board[c][r] > 0 && board[c][r] == board[c + 1][r]
						&& board[c + 1][r] == board[c + 2][r]) {
					clearMask[c][r] = true;
					clearMask[c + 1][r] = true;
					clearMask[c + 2][r] = true;

					none = false;
				}
			}
		}//处理横向结束

		// Down-right diagonals: (c,r), (c+1,r+1), (c+2,r+2).
		for (int c = 0; c < 4; c++) {
			for (int r = 0; r < 11; r++) {//左斜
				if (board[c][r] > 0 && board[c][r] == board[c + 1][r + 1]&& board[c + 1][r + 1] == board[c + 2][r + 2]) {
					clearMask[c][r] = true;
					clearMask[c + 1][r + 1] = true;
					clearMask[c + 2][r + 2] = true;

					none = false;					
				}
			}
		}//处理左斜结束

		// Down-left diagonals start at column 2 so c-2 stays on the board.
		for (int c = 2; c < 6; c++) {
			for (int r = 0; r < 11; r++) {
				if (board[c][r] > 0 && board[c][r] == board[c - 1][r + 1]
						&& board[c - 1][r + 1] == board[c - 2][r + 2]) {
					clearMask[c][r] = true;
					clearMask[c - 1][r + 1] = true;
					clearMask[c - 2][r + 2] = true;

					none = false;
				}
			}
		}//处理右斜结束
		
		return none;
	} 

	/**
	 * Plain colour holder read by drawLine, drawCell and clearBackground.
	 */
	class RgbColor {
		public int red;
		public int green;
		public int blue;

		public RgbColor(int red, int green, int blue) {
			this.red = red;
			this.green = green;
			this.blue = blue;
		}
	}
	
	   /**
	    * Opens the store, creating it if absent, and reads records 1 to getNumRecords, each
	    * holding a name string and then a score string. The last record read sets both fields. An
	    * empty store or any exception leaves the fields as they were, and the exception is
	    * printed.
	    */
	   public void loadRecords(String storeName){ 
		      try { 
		         RecordStore rs = RecordStore.openRecordStore(storeName, true); 
		         int numRecords = rs.getNumRecords(); 
		         for (int i = 1; i <= numRecords; i++) { 
		            ByteArrayInputStream bais = new 
		               ByteArrayInputStream(rs.getRecord(i)); 
		            DataInputStream dis = new DataInputStream(bais); 
		            String savedName = dis.readUTF();
		            String highScore = dis.readUTF();
		            this.savedName =savedName;
		            this.highScore = highScore;
		         } 
		         rs.closeRecordStore(); 
              }catch (Exception e) { 
		         System.out.println(e); 
		      } 
	   }
	   
	   
	   	   
}
