import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class GameCanvas extends Canvas implements Runnable
{
	// --- Drawing state ---
	static int scrollOffset;
	static Image backgroundImage2 = null;		// cached background image
	static Graphics graphics = null;			// shared graphics context
	static int level2 = 0;
	static int lives = 0;
	static Object focusedObject = null;
	static boolean initPending = true;
	static int activeMask = 0;
	static int menuIndex = 0;
	static int activeSlot = 0;

	// --- Menu / selection UI ---
	int cursorPos = 0;                // 选中索引
	static int coinCount;
	static int bulletCount;
	static boolean ended;
	static int attackPower;
	static int difficulty;
	static boolean soundOn;
	static boolean vibrateOn;
	int offsetX = 0;

	// --- Key & state machine ---
	static byte unlockFlags;                 // 人物解锁
	static int animStep2;
	static byte controlMode;             // state for where go back
	static byte defaultState;
	static boolean initialized;
	static int counterO;

	// --- Sprites and resources ---
	static Background effectPool;
	static Background cacheStore;
	static AnimatedSprite[] buttons;
	static AnimatedSprite cursorSprite;
	static AnimatedSprite arrowSprite;
	static AnimatedSprite backIcon;
	static AnimatedSprite[] backgroundSprites;
	static LayerRenderer[] animationSets;

	static int keysPressed;						// current keys-down bitmask
	static int gameTime;
	static int backgroundX;
	static int backgroundY;
	static boolean initialized2;
	static boolean hasSave;
	static boolean flagInit;
	static boolean inputReady;
	static Font smallFont;
	static Font largeFont;
	static long deadline2;
	static int unlockMask;
	boolean confirmLocked = false;

	// --- Screen state and buffers ---
	static byte[] bufferE;
	static byte gameState;                        	// 显示菜单的状态
	static byte nextState;
	static long lastTick;
	static byte[] cellCounts;
	static short[] shortBuf;
	static short[] animTable;

	// --- Credits ---
	static int creditsScroll;
	static int creditsOffset;
	static int barHeight;

	// --- UI text ---
	static String[][] helpText;
	static int gameSubMode;
	static String[] charNames;
	static String[] difficultyNames;
	static String[] onOffLabels;
	static String[] dialogTexts;
	static String[] hints;
	static String[] creditLines;
	static String[] endingLines;

	static int busyCounter;
	static int frameSkip;
	static int defaultLives;                   // 选择人物
	static int delayTimer;
	static int bestRound;
	static int[] bestScores;
	static int[] bestScores2;
	static int maxCombo;
	static boolean debugMode;
	static boolean battleStarted;
	static boolean fromBonusMenu;

	/**
	 * 付费短信解锁人物的确认界面
	 */
	private final void showSmsConfirm()
	{
		graphics.setClip(0, 0, 128, 160);
		graphics.drawImage(backgroundImage2, 0, 0, 20);
		if (maxCombo == 0)
		{
			graphics.setFont(smallFont);
			drawOutlinedText("您尚未解锁该人物", 16777215, 255, 64, 64, 33);
			drawOutlinedText("是否发送付费短信", 16777215, 255, 64, 80, 33);
			drawOutlinedText("确定", 16777215, 255, 2, 160, 36);
			drawOutlinedText("取消", 16777215, 255, 126, 160, 40);
			// A key counts only when its bit is set in keysPressed and clear in gameTime, so
			// holding the key does not fire this again on every frame.
			if ((keysPressed & ~gameTime & 0x200000) != 0)
			{
				// maxCombo drives this screen: 0 shows the prompt, 2 shows success and 1 shows
				// failure, so one send attempt is made per prompt.
				boolean sendSucc = true;
				MessageConnection conn = null;
				try
				{
					// debugMode flips on every send attempt, whether or not the send succeeds.
					debugMode = !debugMode;
					conn = (MessageConnection) Connector.open("sms://00000000000");
					TextMessage message = (TextMessage) conn.newMessage("text");
					message.setPayloadText("SMS_PAYLOAD_CODE");
					conn.send(message);
					conn.close();
				} catch (NumberFormatException e)
				{
					// A NumberFormatException is counted as a successful send; any other exception
					// counts as a failure.
					sendSucc = true;
				} catch (Exception e)
				{
					sendSucc = false;
					e.printStackTrace();
				}
				if (sendSucc)
				{
					maxCombo = 2;
				} else
				{
					maxCombo = 1;
				}
			}
			if ((keysPressed & ~gameTime & 0x400000) != 0)
			{
				gameState = 70;
				return;
			}
		} else
		{
			if (maxCombo == 2)
			{
				drawOutlinedText("发送成功，", 16777215, 255, 64, 60, 17);
				drawOutlinedText("确定返回主菜单", 16777215, 255, 64, 80, 17);
			} else
			{
				drawOutlinedText("发送失败，", 16777215, 255, 64, 60, 17);
				drawOutlinedText("请检查手机设置或信号状态，", 16777215, 255, 64, 80, 17);
				drawOutlinedText("确定返回主菜单", 16777215, 255, 64, 100, 17);
			}
			drawOutlinedText("确定", 16777215, 255, 2, 160, 36);
			if ((keysPressed & ~gameTime & 0x200000) != 0)
			{
				if (maxCombo == 2)
				{
					// Each paid character owns one unlockFlags bit: bestRound 0 uses 8, 1 uses 4,
					// 3 uses 2 and 4 uses 1. The same bits are tested with (unlockFlags | mask) ==
					// 15 in the selection screens.
					if (bestRound == 0)
					{
						unlockFlags |= 8;
					}
					if (bestRound == 1)
					{
						unlockFlags |= 4;
					}
					if (bestRound == 3)
					{
						unlockFlags |= 2;
					}
					if (bestRound == 4)
					{
						unlockFlags |= 1;
					}
					// The new bit is saved before maxCombo resets, so the unlock survives a
					// restart.
					saveRecord();
				}
				maxCombo = 0;
				gameState = 70;
			}
		}
	}

	/**
	 * 人物选择界面
	 */
	private final void showCharacterSelect()
	{
		graphics.drawImage(backgroundImage2, 0, 0, 20);
		drawSprite(backgroundSprites[0], 64, 127);
		backgroundSprites[2].paintAt(graphics, 64, 8, 45);
		int iSel = 0;
		cursorSprite.paintAt(graphics, 103, 110, 47);
		graphics.setClip(0, 0, 128, 160);
		// Maps the character index to its text block: each block is 14 entries wide and the first
		// 6 are drawn. For example, defaultLives 2 gives iSel 3 and entries 42 to 47.
		switch (defaultLives)
		{
			case 0:
				iSel = 2;
				break;

			case 1:
				iSel = 0;
				break;

			case 2:
				iSel = 3;
				break;

			case 3:
				iSel = 4;
				break;

			case 4:
				iSel = 1;
				break;
			default:
                break;
		}
		for (int i = iSel * 14; i < 6 + iSel * 14; i++)
		{
			for (int j = 0; j < cellCounts[i]; j++)
			{
				drawString(graphics, shortBuf[animTable[i] + j], 10 + j * 13, 32 + (i - iSel * 14) * 16);
			}
		}
		if ((keysPressed & ~gameTime & 0x200000) != 0)
		{
			// These checks run in the order 3, 4, 0, 1, so a locked page falls through to the next
			// one. With unlockFlags 0 every step ends on 2, the page that is never locked.
			defaultLives++;
			defaultLives = (defaultLives > 4) ? 0 : defaultLives;
			// (unlockFlags | 13) == 15 only when bit 2 is set; the other masks test bits 1 (14), 8
			// (7) and 4 (11) in the same way.
			if (defaultLives == 3 && (unlockFlags | 13) != 15)
			{
				defaultLives = 4;
			}
			if (defaultLives == 4 && (unlockFlags | 14) != 15)
			{
				defaultLives = 0;
			}
			if (defaultLives == 0 && (unlockFlags | 7) != 15)
			{
				defaultLives = 1;
			}
			if (defaultLives == 1 && (unlockFlags | 11) != 15)
			{
				defaultLives = 2;
			}
		}
		if ((keysPressed & ~gameTime & 0x400000) != 0)
		{
			gameState = 69;
			delayTimer = 200;
		}
		graphics.setClip(0, 144, 128, 16);
		graphics.setFont(smallFont);
		drawOutlinedText("后退", 16777215, 255, 128, 160, 40);
		drawOutlinedText("下一页", 16777215, 255, 0, 160, 36);
	}

	/**
	 * 选择人物界面
	 */
	private final void showCharacterChoice()
	{
		String[] textLabels = {"姓名：王勇", "姓名：鲍伯", "姓名：由丽百合子", "姓名：柯里斯蒂娜 ", "姓名：蒂娜"};
		String[] singleRoundLabels = {"解锁点数：8000点", "解锁点数：5000点", "解锁点数：5000点", "解锁点数：6000点", "解锁点数：7000点"};
		String[] multiRoundLabels = {"可以使用", "可以使用", "可以使用", "可以使用", "可以使用"};
		graphics.drawImage(backgroundImage2, 0, 0, 20);
		drawSprite(backgroundSprites[0], 64, 127);
		backgroundSprites[2].paintAt(graphics, 64, 8, 45);
		drawSprite(buttons[0], backgroundX + 100, backgroundY + 100);
		drawSprite(buttons[1], backgroundX + 64, backgroundY + 80);
		arrowSprite.paintAt(graphics, 100, 93, 1);
		arrowSprite.paintAt(graphics, 100, 93, 4);
		// Characters 0, 1, 3 and 4 get a marker only once their unlock bit is set; frames 1 and 4
		// are always drawn.
		if ((unlockFlags | 7) == 15)
		{
			arrowSprite.paintAt(graphics, 100, 93, 2);
		}
		if ((unlockFlags | 11) == 15)
		{
			arrowSprite.paintAt(graphics, 100, 93, 3);
		}
		if ((unlockFlags | 13) == 15)
		{
			arrowSprite.paintAt(graphics, 100, 93, 5);
		}
		if ((unlockFlags | 14) == 15)
		{
			arrowSprite.paintAt(graphics, 100, 93, 6);
		}
		// bestRound wraps within 0..4 in both directions, and button frame 3 + bestRound follows
		// it.
		if ((keysPressed & ~gameTime & 0x804) != 0)
		{
			bestRound--;
			bestRound = bestRound < 0 ? 4 : bestRound;
			buttons[1].setFrame(3 + bestRound);
		}
		if ((keysPressed & ~gameTime & 0x2008) != 0)
		{
			bestRound++;
			bestRound = bestRound > 4 ? 0 : bestRound;
			buttons[1].setFrame(3 + bestRound);
		}
		graphics.setClip(0, 0, 128, 160);
		graphics.setFont(largeFont);
		graphics.setColor(16777215);
		graphics.drawString(textLabels[bestRound], 64, 40, 17);
		// A locked character shows its unlock price, and confirming on it opens the SMS screen
		// (state 73) instead of starting (state 74).
		if (bestRound == 3 && (unlockFlags | 13) != 15)
		{
			graphics.drawString(singleRoundLabels[bestRound], 64, 56, 17);
		} else if (bestRound == 4 && (unlockFlags | 14) != 15)
		{
			graphics.drawString(singleRoundLabels[bestRound], 64, 56, 17);
		} else if (bestRound == 0 && (unlockFlags | 7) != 15)
		{
			graphics.drawString(singleRoundLabels[bestRound], 64, 56, 17);
		} else if (bestRound == 1 && (unlockFlags | 11) != 15)
		{
			graphics.drawString(singleRoundLabels[bestRound], 64, 56, 17);
		} else
		{
			graphics.drawString(multiRoundLabels[bestRound], 64, 56, 17);
		}
		if ((keysPressed & ~gameTime & 0x200000) != 0)
		{
			if (bestRound == 3 && (unlockFlags | 13) != 15)
			{
				gameState = 73;
			} else if (bestRound == 4 && (unlockFlags | 14) != 15)
			{
				gameState = 73;
			} else if (bestRound == 0 && (unlockFlags | 7) != 15)
			{
				gameState = 73;
			} else if (bestRound == 1 && (unlockFlags | 11) != 15)
			{
				gameState = 73;
			} else
			{
				gameState = 74;
			}
		}

		if ((keysPressed & ~gameTime & 0x400000) != 0)
		{
			cacheStore.unload();
			gameState = 69;
			delayTimer = 200;
			buttons[0].setFrame(0);
			buttons[1].setFrame(1);
		}
		graphics.setClip(0, 144, 128, 16);
		graphics.setFont(smallFont);
		drawOutlinedText("选择", 16777215, 255, 0, 155, 36);
		drawOutlinedText("后退", 16777215, 255, 128, 155, 40);
	}

	private final void showLevelMenu()
	{
		graphics.drawImage(backgroundImage2, 0, 0, 20);
		drawSprite(backgroundSprites[0], 64, 127);
		backgroundSprites[2].paintAt(graphics, 64, 8, 45);
		// menu entries slide in from alternating sides while delayTimer counts down
		for (int i = 0; i < 5; i++)
		{
			// Odd rows slide in from the right and even rows from the left, each row farther than
			// the last. With delayTimer 200, row 0 starts at x = 64 - 100 = -36.
			buttons[2].paintAt(graphics, 64 + (i % 2 == 1 ? 1 : -1) * delayTimer * (i + 1) / 2, 40 + (i) * 160 / 10, 25 + i);
		}
		if ((keysPressed & ~gameTime & 0x8002) != 0)
		{
			frameSkip++;
		}
		if ((keysPressed & ~gameTime & 0x201) != 0)
		{
			frameSkip--;
		}
		// Wraps the menu cursor within 0..4.
		frameSkip = frameSkip > 4 ? 0 : frameSkip;
		frameSkip = frameSkip < 0 ? 4 : frameSkip;

		// The cursor appears only after the rows stop sliding: at 20 per frame, 200 reaches 0
		// after 10 frames.
		if (delayTimer <= 0)
		{
			drawSprite(buttons[0], 64 + backgroundX, 40 + (frameSkip) * 160 / 10 + 5);

		}
		if ((keysPressed & ~gameTime & 0x400000) != 0)
		{
			effectPool.unload();
			gameState = 5;
		}
		if ((keysPressed & ~gameTime & 0x201010) != 0)
		{
			switch (frameSkip)
			{
				default:
					break;

				case 0:
					gameState = 70;
					cacheStore.load("/interfaceII4");
					cacheStore.prepare(0, 0);
					arrowSprite = new AnimatedSprite(-1, -1, 2, -1, cacheStore, false);
					buttons[0].setFrame(2);
					buttons[1].setFrame(3);
					break;

				case 1:
					gameState = 8;
					break;

				case 2:
					gameState = 71;
					break;

				case 3:
					gameState = 70;
					cacheStore.load("/interfaceII4");
					cacheStore.prepare(0, 0);
					arrowSprite = new AnimatedSprite(-1, -1, 2, -1, cacheStore, false);
					// This overwrites the 70 set above, so this entry opens state 72 with the
					// interface loaded.
					gameState = 72;
					delayTimer = 100;
					break;

				case 4:
					gameState = 15;
					fromBonusMenu = true;
					gameSubMode = 2;
					break;
			}
		}
		graphics.setClip(0, 144, 128, 16);
		graphics.setFont(smallFont);
		drawOutlinedText("选择", 16777215, 255, 0, 155, 36);
		drawOutlinedText("后退", 16777215, 255, 128, 155, 40);
		// Stops at zero or below, and never counts back up here.
		delayTimer = delayTimer > 0 ? delayTimer - 20 : delayTimer;
	}

	private final void showClearScreen()
	{
		deadline2 += 1L;
		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, 160);
		graphics.setClip(0, 32, 128, 96);
		graphics.setColor(16777215);
		graphics.drawString("恭喜你通关!", 64, 80, 17);
		graphics.setClip(0, 0, 128, 160);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, barHeight);
		graphics.fillRect(0, 160 - barHeight, 128, barHeight);
		// The bars close until barHeight reaches 43, then the lines scroll up one pixel every
		// other frame. At creditsOffset 140 the bars grow to cover the screen, and at 160 the game
		// returns to state 4.
		if (creditsOffset != 140)
		{
			if (barHeight == 43)
			{
				if (creditsScroll < 80)
				{
					if (deadline2 % 2L != 0L)
					{
						creditsScroll++;
					}
				}
				graphics.setClip(0, 134, 128, 22);
				graphics.setColor(16777215);
				for (int i = 0; i < 8; i++)
				{
					graphics.setFont(smallFont);
					// Line i starts at y = 164 + 18*i and shows only inside the clip strip from
					// 134 to 156.
					graphics.drawString(endingLines[i], 64, 134 + i * 18 - creditsOffset + 30, 17);
				}

				if (deadline2 % 2L != 0L)
				{
					if (creditsOffset < 140)
					{
						creditsOffset++;
					}
				}
			} else
			{
				barHeight--;
			}
		} 
		else 
		{	
			barHeight++;
			graphics.fillRect(0, 120, 128, 40);
			if (barHeight == 160)
			{
				gameState = 4;
				nextState = -1;
			}
		}
		// Skipping rebuilds the background image before leaving, just as the normal exit leads to
		// the same state.
		if ((keysPressed & ~gameTime & 0x1010) != 0)
		{
			backgroundImage2 = Image.createImage(128, 160);
			renderTileset(1, 0);
			gameState = 4;
			nextState = -1;
		}
	}

	/**
	 * 是/否确认对话框
	 */
	private final void updateDialog()
	{
		if ((keysPressed & ~gameTime & 0x8002) != 0)
		{
			animStep2 = (animStep2 + 1) % 2;
		} else if ((keysPressed & ~gameTime & 0x201) != 0)
		{
			animStep2--;
			if (animStep2 < 0)
			{
				animStep2 = 1;
			}
		} else if ((keysPressed & ~gameTime & 0x201010) != 0)
		{
			// "Yes" is chosen only while the back key is not also pressed; back always acts as
			// "no".
			if (animStep2 == 0 && (keysPressed & ~gameTime & 0x400000) == 0)
			{
				if (gameState == 50)
				{
					gameState = 17;
				} else
				{
					nextState = -1;
					gameState = 47;
				}
				focusedObject = null;

			} else if (animStep2 == 1 || (keysPressed & ~gameTime & 0x400000) != 0)
			{
				if (controlMode == 2 || controlMode == 3)
				{
					lives = 0;
					level2 = 0;
					clearKeyState();
				}
				// Cancelling returns to the state saved in controlMode and resets controlMode to
				// defaultState.
				gameState = controlMode;
				controlMode = defaultState;
				if (gameState == 6)
				{
					playMusic(2, 1, 100);
				}
				return;
			}
		}
		if (initPending)
		{
			level2 = 0;
			if (controlMode == 6)
			{
				drawSelectionMenu();
			} else if (controlMode == 2)
			{
				drawMenu();
				activeMask = 511;
			} else if (controlMode == 3)
			{
				activeMask = 511;
			}
			initPending = false;
		}
		// lives counts the frames the dialog has been open: frame 1 clears the soft-key strip,
		// frame 2 on draws the box, and frame 3 on draws the text.
		if (lives == 1)
		{
			graphics.setColor(0);
			if (gameState == 50 || gameState == -1)
			{
				graphics.fillRect(0, 144, 128, 16);
			} else
			{
				graphics.fillRect(0, 135, 128, 35);
			}
		}
		if (lives >= 2)
		{
			graphics.setColor(0);
			if (gameState == 50 || gameState == -1)
			{
				graphics.fillRect(0, 53, 128, 69);
			} else
			{
				graphics.fillRect(0, 53, 128, 69);
			}
		}
		if (lives >= 3)
		{
			int k = 0;
			graphics.setColor(16777215);
			graphics.setFont(smallFont);
			if (gameState == 50 && !confirmLocked)
			{
				graphics.drawString("是否确认结束游戏", 0, 53, 20);
				graphics.drawString("是", 86, 70, 20);
				graphics.drawString("否", 86, 86, 20);
				graphics.setColor(16777215);
				backIcon.offsetX = 0;
				backIcon.offsetY = 0;
				backIcon.paintAt(graphics, 73, 61 + (animStep2 + 1) * 15, 0);
			} else if (gameState == 64)
			{
				graphics.drawString("是否返回主菜单", 12, 53, 20);
				graphics.drawString("是", 86, 70, 20);
				graphics.drawString("否", 86, 86, 20);
				graphics.setColor(16777215);
				backIcon.offsetX = 0;
				backIcon.offsetY = 0;
				backIcon.paintAt(graphics, 73, 61 + (animStep2 + 1) * 15, 0);
			}
			bufferE = null;
		}
		lives++;
	}

	/**
	 * 帮助说明
	 */
	private final void showInfoPage()
	{
		if (battleStarted)
		{
			graphics.setClip(0, 0, 128, 160);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, 160);
		} else
		{
			drawBackground();
		}
		graphics.setClip(0, 0, 128, 160);
		graphics.setColor(16777215);
		graphics.setFont(smallFont);
		// Both branches draw the same soft-key labels.
		if (coinCount != 9 && gameSubMode == 2)
		{
			graphics.drawString("下页", 1, 155, 36);
			graphics.drawString("返回", 128, 155, 40);
		} else
		{
			graphics.drawString("下页", 1, 155, 36);
			graphics.drawString("返回", 128, 155, 40);
		}
		graphics.setFont(smallFont);
		int baseY = 0;
		// In mode 2, coinCount pages through the 10 helpText pages of 5 lines each. Otherwise
		// pages 0, 1 and 2 show menuLines 0-5, 6-11 and 12-13.
		if (gameSubMode == 2)
		{
			if (coinCount < 10)
			{
				for (int line = 0; line < 5; line++)
				{
					if (battleStarted)
					{
						drawOutlinedText(helpText[coinCount][line], 16777215, 255, 15, 16 + line * 17, 20);
					} else
					{
						drawOutlinedText(helpText[coinCount][line], 16777215, 255, 15, 30 + line * 17, 20);
					}
				}
			}
		} else if (coinCount == 0)
		{
			for (int line = 0; line < 6; line++)
			{
				drawOutlinedText(menuLines[line], 16777215, 255, 64, 30 + line * 15, 17);
			}
		} else if (coinCount == 1)
		{

			for (int line = 6; line < 12; line++)
			{
				try
				{
					drawOutlinedText(menuLines[line], 16777215, 255, 64, 30 + (line - 6) * 15, 17);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}

		} else
		{
			for (int line = 12; line < 14; line++)
			{
				try
				{
					drawOutlinedText(menuLines[line], 16777215, 255, 64, 30 + (line - 12) * 15, 17);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		if ((keysPressed & ~gameTime & 0x202008) != 0)
		{
			if (!ended)
			{
				cursorPos = 1;
				bulletCount += coinCount;
				// The page wraps to 0 after 3 pages outside mode 2, and after 10 pages in mode 2.
				coinCount++;

				if (coinCount == 3 && gameSubMode != 2)
				{
					coinCount = 0;
				}
				if (coinCount == 10)
				{
					coinCount = 0;
				}
			}
		} else
		{
			if ((keysPressed & ~gameTime & 0x400000) != 0)
			{
				// Back leaves to the screen that opened this page: battle (2), the extras menu
				// (69, with its slide-in restarted) or the main menu (5).
				if (battleStarted)
				{
					gameState = 2;
					battleStarted = false;
				} else if (fromBonusMenu)
				{
					gameState = 69;
					fromBonusMenu = false;
					delayTimer = 200;
				} else
				{
					gameState = 5;
				}
				return;
			}
			if ((keysPressed & ~gameTime & 0x804) != 0)
			{
				if (bulletCount == 0)
				{
					return;
				}
				if (scrollOffset > 0)
				{
					scrollOffset--;
					cursorPos = 1;
				}
			}
		}
	}

	/**
	 * 设置界面
	 */
	private final void showOptionsMenu()
	{

		graphics.setClip(0, 0, 128, 160);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, 160);
		graphics.setColor(16777215);
		graphics.setFont(smallFont);
		graphics.drawString("选项", 64, 135, 17);
		graphics.setClip(0, 16, 128, 16 + 112);

		int i = 0;
		int j = 0;
		drawBackground();
		backIcon.offsetX = 0;
		backIcon.offsetY = 0;
		// The row y is 40 + 16*cursorPos, so rows 0..4 fall between y 40 and 104.
		backIcon.paintAt(graphics, 10, 40 + cursorPos * 16, 0);
		if (cursorPos == 3)
		{
			backIcon.paintFrameAt(graphics, 71, 40 + cursorPos * 16, 0, true);
		} else
		{
			backIcon.paintFrameAt(graphics, 86, 40 + cursorPos * 16, 0, true);
		}
		backIcon.paintAt(graphics, 113, 40 + cursorPos * 16, 0);
		graphics.setClip(0, 0, 128, 160);
		graphics.setColor(16777215);
		graphics.setFont(smallFont);
		for (int l = 0; l < 5; l++)
		{
			drawOutlinedText(hints[l], 16777215, 4325631, 24, 32 + l * 16, 20);
		}
		drawOutlinedText(charNames[attackPower], 16777215, 255, 104, 32, 24);
		drawOutlinedText(difficultyNames[difficulty], 16777215, 255, 104, 48, 24);
		drawOutlinedText(onOffLabels[vibrateOn ? 0 : 1], 16777215, 255, 104, 64, 24);
		drawOutlinedText(dialogTexts[soundOn ? 0 : 1], 16777215, 255, 104, 80, 24);
		drawOutlinedText(onOffLabels[initialized ? 0 : 1], 16777215, 255, 104, 96, 24);
		graphics.setFont(smallFont);
		graphics.drawString("保存", 1, 155, 36);

		if ((keysPressed & ~gameTime & 0x8002) != 0)
		{
			cursorPos = (cursorPos + 1) % 5;
		} else if ((keysPressed & ~gameTime & 0x201) != 0)
		{
			// Adding 5 before the modulo keeps the result at 0..4 when cursorPos is 0.
			cursorPos = ((cursorPos + 5) - 1) % 5;
		} else if ((keysPressed & ~gameTime & 0x400000) != 0)
		{
			// the back key is ignored on this screen
		} else if ((keysPressed & ~gameTime & 0x200000) != 0)
		{
			// Confirming copies the pending flags before saving, then reloads the settings and
			// returns to state 5.
			inputReady = flagInit;
			hasSave = initialized2;
			saveRecord();
			loadSettings();
			gameState = 5;
		} else if ((keysPressed & ~gameTime & 0x381c) != 0)
		{
			switch (cursorPos)
			{
				default:
					break;

				case 0:
					// Mask 0x3018 is the increasing direction within 0x381c, and the other bits
					// decrease. attackPower wraps within 0..4 and difficulty within 0..2.
					if ((keysPressed & ~gameTime & 0x3018) != 0)
					{
						attackPower = attackPower == 4 ? 0 : attackPower + 1;
					} else
					{
						attackPower = attackPower == 0 ? 4 : attackPower - 1;
					}
					break;

				case 1:
					if ((keysPressed & ~gameTime & 0x3018) != 0)
					{
						difficulty = difficulty == 2 ? 0 : difficulty + 1;
					} else
					{
						difficulty = difficulty == 0 ? 2 : difficulty - 1;
					}
					break;

				case 2:
					vibrateOn = !vibrateOn;
					break;

				case 3:
					soundOn = !soundOn;
					break;

				case 4:
					initialized = !initialized;
					break;
			}
		}
	}
}
