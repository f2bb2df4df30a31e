/*
 * Runs the menu screens as a state machine keyed by an int state. enterState sets each state's
 * title and soft-key labels, its paged text (through setLayout) and its list (through initList).
 * render copies the back buffer that drawBackground fills, then draws the frame, the content for
 * the state, the text pages and the list. onKeyPressed turns keys into state changes, and update
 * moves the two timed states 30 and 31 on by itself. The static half is one list widget shared by
 * every instance: initList builds it, drawList and drawEntry draw it, moveSelection moves the
 * selection, and setFlag and setSelectedFlag rewrite checkbox bytes in place.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Relies on Scene members used here but declared in Scene: exitRequested, suspended, getPackedByte
 * and setPackedValue. Several enterState cases overwrite state after their setup.
 */
public final class StateScreen extends Scene {
   /**
    * Current screen id. enterState assigns it before its switch, and cases 7, 20/45 and 21/46
    * replace it again afterwards.
    */
   private int state;
   protected MainCanvas host = null;
   /**
    * -1 means the splash timer has not started; update stores the time on the first tick after
    * that.
    */
   private long splashStartTime = -1L;
   /**
    * The state a key was handled in. Checkbox toggles return to it, and enterState 32 checks it
    * for 44 to know the background must be redrawn.
    */
   private int previousState = -1;
   /**
    * Index 0..6 of the slot chosen in states 3 and 49. It is static, so the choice lasts until
    * back sets it to 0.
    */
   public static int selectedIndex = 0;
   /**
    * Pages from paginate, one byte[][] of lines each. States 3 and 49 reuse slot 0 as the cache
    * for the wrapped description.
    */
   private byte[][][] textPages = new byte[1][][];
   private int pageCount = 1;
   private int pageIndex = 0;
   /**
    * The y positions of the up and down page arrows. Only enterState 35 sets them; other states
    * keep the old values.
    */
   private int upArrowY = 0;
   private int downArrowY = 0;
   /**
    * The fields from pageX to pageGlyphRow are copied by setLayout and read back by render,
    * because font state is changed by other drawing between frames.
    */
   private int pageX = 0;
   private int pageY = 0;
   private int pageAnchor = 0;
   private int pageSpacing = 0;
   private int pageFontSet = 0;
   private int pageGlyphRow = 0;
   /**
    * The joined species name for the selected slot, or null when it must be rebuilt.
    */
   private byte[] cachedName = null;
   /**
    * When true, the next render copies the back buffer first; render clears it at the end.
    */
   private boolean needsRepaint = false;
   /**
    * The labels handed to drawFrame. A null soft-key label draws no box for that key.
    */
   private byte[] titleText = null;
   private byte[] leftKeyText = null;
   private byte[] rightKeyText = null;
   /**
    * Computed in enterState 3/49 from the tallest name and description among all seven slots.
    */
   private int panelHeight = 0;
   private int panelY = 0;
   /**
    * Set on entering state 40 and cleared by confirming state 44. It chooses the background
    * palette and stops enter from restarting the menu track.
    */
   private boolean inGame = false;
   /**
    * Top of the picture in state 35; the page text and arrows are placed below it.
    */
   private int pictureY;

   /**
    * Does no setup for the state; the labels, list and layout come later from enterState.
    */
   StateScreen(MainCanvas host, int state) {
      exitRequested = true;
      this.host = host;
      this.state = state;
   }

   protected void update() {
      // Only the two splash states do anything here; every other state changes only through keys.
      if (this.state == 30 || this.state == 31) {
         // splash screens advance on their own after three seconds
         if (this.splashStartTime == -1L) {
            this.splashStartTime = System.currentTimeMillis();
         } else if (System.currentTimeMillis() - this.splashStartTime > 3000L) {
            // Reset so that the timer starts fresh if a splash state is entered again.
            this.splashStartTime = -1L;
            if (this.state == 30) {
               // Loads asset set 0 and paints the back buffer while still on the splash, so the
               // next screen has its background ready.
               MainCanvas.loadAssets(0);
               this.drawBackground(MainCanvas.backBuffer.getGraphics());
               BitmapFont font = MainMidlet.instance.font;
               // With more than one language, save byte 0 holds the chosen index, and -1 means
               // none has been chosen yet, which leads to the language prompt in state 33.
               if (font.getLanguageNames().length > 1) {
                  int language = GameSave.getSaveByte(0);
                  if (language == -1) {
                     this.setState(33);
                  } else {
                     font.loadTable(language);
                     this.setState(34);
                  }
               } else {
                  // With a single language, table 0 is loaded and the prompt is skipped.
                  font.loadTable(0);
                  this.setState(34);
               }

               // Frees the state-30 image once it is no longer shown.
               MainCanvas.oberonImage = null;
               System.gc();
            } else if (this.state == 31) {
               // Same steps as a key press in state 31: free the splash, load set 1 and open menu
               // 32.
               MainCanvas.splashImage = null;
               System.gc();
               MainCanvas.loadAssets(1);
               this.setState(32);
            }
         }
      }
   }

   protected void render(Graphics graphics) {
      // States 30 and 31 fill the screen with an image, so the frame and the back-buffer copy are
      // skipped for them.
      if (this.state != 30 && this.state != 31) {
         // The back buffer is copied only after a key press, a state change or a resume, which
         // saves a full-screen blit on frames where nothing changed.
         if (this.needsRepaint) {
            graphics.drawImage(MainCanvas.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
         }

         // Drawn on every frame, even when the back buffer was not copied.
         this.drawFrame(graphics, this.titleText, this.leftKeyText, this.rightKeyText);
      }

      BitmapFont font = MainMidlet.instance.font;
      switch (this.state) {
      case 3:
      case 49: {
         // drawPanel also resets the title and the right-key label on every frame.
         this.drawPanel(graphics);
         // Keeps drawList off and makes moveSelection return -1 while the slot panel is shown.
         listReady = false;
         // The selector bar sits above the footer row; the seven slot icons are drawn across it,
         // 27 px apart, starting after the left cap width.
         int barY = 208 - GameSave.stripHeights[5] - GameSave.boxHeights[7];
         int slotX = GameSave.boxCapWidths[7] + 4;
         // Centres the 12 px icon in the bar; for example, a bar 20 px high gives an offset of 10
         // - 6 = 4.
         int slotY = barY + ((GameSave.boxHeights[7] >> 1) - 6);
         font.currentSet = 0;
         font.glyphRow = 0;

         // Draws all seven icons; only the selected one also gets the detail panel and a highlight
         // box.
         for (int slot = 0; slot < 7; slot++) {
            // Save bytes 5 to 11 hold one flag per slot. The value 0 picks the first icon frame
            // and any other value the second, but the species details are shown only for the value
            // 1.
            int unlocked = GameSave.getSaveByte(5 + slot);
            if (slot == selectedIndex) {
               // Text starts 7 px above the bottom of the ball image.
               int textY = this.panelY + MainCanvas.trhopyBallImage.getHeight() - 7;
               if (unlocked == 1) {
                  // One long packs several fields: bits 8-15 body index, 16-23 fin index, 24-31
                  // and 32-39 the two name entries, and 40-51 the description entry. For example,
                  // a second byte of 3 gives bodyIndex 3.
                  long data = GameSave.rareSpecies[slot];
                  int bodyIndex = (int) (data >> 8) & 0xff;
                  int finIndex = (int) (data >> 16) & 0xff;
                  // The fin is centred again within a 30 px band by (30 - finHeight) >> 1; for
                  // example, a 20 px fin moves down 5.
                  MainCanvas.finsSheet.drawFrame(graphics, GameSave.finX[finIndex] + 23, GameSave.finY[finIndex], 93, this.panelY + (MainCanvas.trhopyBallImage.getHeight() - 36 >> 1) + (30 - GameSave.finHeights[finIndex] >> 1), 23, GameSave.finHeights[finIndex]);
                  // The body uses row 2 of bodyY and bodyHeights and its own per-body vertical
                  // offset.
                  MainCanvas.fishSheet.drawFrame(graphics, GameSave.adultBodyX[bodyIndex] + 35, GameSave.bodyY[2][bodyIndex], 87, this.panelY + (MainCanvas.trhopyBallImage.getHeight() - 36 >> 1) + GameSave.bodyOffsetY[bodyIndex], 35, GameSave.bodyHeights[2][bodyIndex]);
                  // The joined name is built once per selection; onKeyPressed clears cachedName on
                  // every key, so it gets rebuilt for a newly selected slot.
                  if (this.cachedName == null) {
                     // When BitmapFont.reversed is set, the two name parts are joined in reverse order.
                     if (BitmapFont.reversed) {
                        this.cachedName = font.concatEntries((int) (data >> 32) & 0xff, (int) (data >> 24 & 0xffL), (byte) 5);
                     } else {
                        this.cachedName = font.concatEntries((int) (data >> 24 & 0xffL), (int) (data >> 32) & 0xff, (byte) 5);
                     }
                  }

                  // The name wraps at 184 px in set 0. The description below it starts after
                  // nameLines * heightOf(0) + 2 px.
                  byte[][] nameLines = font.wrap(this.cachedName, 184, 0);
                  font.drawLines(graphics, nameLines, 104, textY + 3, Graphics.TOP | Graphics.HCENTER, 0);
                  // The description is drawn in font set 1; the next frame sets it back to 0
                  // before the loop.
                  font.currentSet = 1;
                  // The wrapped description is cached in textPages[0]; onKeyPressed in states 3/49
                  // clears it on every key so the next selection wraps afresh.
                  if (this.textPages[0] == null) {
                     this.textPages[0] = font.wrapEntry((int) (data >> 40) & 0xfff, 158, 1);
                  }

                  font.drawLines(graphics, this.textPages[0], 104, textY + nameLines.length * font.getHeightOf(0) + 2, Graphics.TOP | Graphics.HCENTER, 0);
               } else {
                  // Any flag other than 1 shows a placeholder frame and text entry 292, centred in
                  // the panel.
                  MainCanvas.assetsSheet.drawFrame(graphics, 22, 80, 85, this.panelY + 22 - 1, 38, 52);
                  font.drawEntry(graphics, 292, 104, textY - 2 + (this.panelHeight >> 1), Graphics.VCENTER | Graphics.HCENTER);
               }

               // The highlight is 25 px wide and starts 3 px left of the selected icon.
               graphics.setColor(16701696);
               graphics.drawRect(slotX - 3, barY + 1, 25, GameSave.boxHeights[7] - 3);
            }

            if (unlocked == 0) {
               MainCanvas.assetsSheet.drawFrame(graphics, 60, 108, slotX, slotY, 20, 12);
            } else {
               MainCanvas.assetsSheet.drawFrame(graphics, 60, 120, slotX, slotY, 20, 12);
            }

            slotX += 27;
         }
         break;
      }
      case 30:
         // State 30 redraws its image on every frame, while state 31 draws only when needsRepaint
         // is set, which enterState guarantees for the first frame.
         graphics.drawImage(MainCanvas.oberonImage, 0, 0, Graphics.TOP | Graphics.LEFT);
         break;
      case 31:
         if (this.needsRepaint) {
            graphics.drawImage(MainCanvas.splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
         }
         break;
      case 35:
         // pictureY comes from enterState 35, which also sets pageY below the picture.
         graphics.drawImage(MainCanvas.isolaImage, 104, this.pictureY, Graphics.TOP | Graphics.HCENTER);
         break;
      default:
         break;
      }

      // Paged text is not drawn over the slot panel states, even though they reuse textPages[0]
      // as a cache.
      if (this.textPages[0] != null && this.state != 3 && this.state != 49) {
         // Restores the font set and glyph row stored by setLayout, because other drawing in this
         // frame may have changed them.
         font.currentSet = this.pageFontSet;
         font.glyphRow = this.pageGlyphRow;
         // The up arrow shows only past the first page, and the down arrow only before the last.
         if (this.pageIndex > 0) {
            MainCanvas.assetsSheet.drawFrame(graphics, 125, 101, 100, this.upArrowY, 9, 7);
         }

         font.drawLines(graphics, this.textPages[this.pageIndex], this.pageX, this.pageY, this.pageAnchor, this.pageSpacing);
         if (this.pageIndex < this.pageCount - 1) {
            MainCanvas.assetsSheet.drawFrame(graphics, 125, 94, 100, this.downArrowY, 9, 7);
         }
      }

      // listReady is set by initList and cleared by the states that have no list.
      if (listReady && this.state != 3 && this.state != 49) {
         drawList(graphics);
      }

      // Further frames skip the full blit until a key, a state change or a resume sets this again.
      this.needsRepaint = false;
   }

   protected void onKeyPressed(int keyCode) {
      // Every key forces a back-buffer copy and drops the cached name, so the slot panel rebuilds
      // it for a new selection.
      this.needsRepaint = true;
      this.cachedName = null;
      MainCanvas host = this.host;
      BitmapFont font = MainMidlet.instance.font;
      // The game action comes from MainCanvas.gameAction and is not derived from keyCode here.
      int action = MainCanvas.gameAction;
      // Runs before the state switch, so UP and DOWN have already moved the list selection. It
      // returns -1 when no list is active.
      int selection = moveSelection(action);
      // Recorded before any transition, so a checkbox toggle in enterState can go back to this
      // state.
      this.previousState = this.state;
      // Page keys are applied before the switch, so a state with both pages and a list moves both
      // on UP or DOWN.
      if (this.pageCount > 1) {
         if (action == Canvas.UP && this.pageIndex > 0) {
            this.pageIndex--;
         } else if (action == Canvas.DOWN && this.pageIndex < this.pageCount - 1) {
            this.pageIndex++;
         }
      }

      switch (this.state) {
      case 1:
         // setSaveByte takes the value first and the index second, as the reads through
         // getSaveByte show. Here save byte 3 becomes 0, and the counters are reset and saved
         // before the intro in state 35.
         if (keyCode == -6) {
            GameSave.setSaveByte(0, 3);
            GameSave.resetCounters();
            GameSave.saveGame();
            this.setState(35);
            break;
         }

         if (keyCode == -7) {
            // -7 returns to menu 32, reselecting the row kept in packed byte 0.
            this.enterState(32, this.getPackedByte(0));
         }
         break;
      case 2:
         if (keyCode != -6 && action != Canvas.FIRE) {
            if (keyCode == -7) {
               this.enterState(32, this.getPackedByte(0));
            }
            break;
         }

         // In the settings list only entries that carry a checkbox are counted in checkboxCount;
         // the selection is stored only past those entries, so a toggle returns to the same list
         // while a sub-menu entry can be restored on return.
         if (selection > checkboxCount - 1) {
            this.setPackedValue(1, selection);
         }

         // Rows map to states 20 to 23: 20 and 21 toggle a checkbox, 22 opens a sub-list, and 23
         // opens the language list.
         this.setState(20 + selection);
         break;
      case 3:
      case 49:
         // Drops the cached description so the next frame wraps the new slot's text.
         this.textPages[0] = null;
         if (keyCode == -7) {
            selectedIndex = 0;
            if (this.state == 3) {
               this.enterState(32, this.getPackedByte(0));
            } else {
               this.setState(41);
            }

            // The ball image is released on leaving; enterState 3/49 calls loadAssets(6) on the
            // next entry.
            MainCanvas.trhopyBallImage = null;
            System.gc();
            break;
         }

         // LEFT and RIGHT move through the seven slots without wrapping, keeping selectedIndex in
         // 0..6.
         if (action == Canvas.LEFT && selectedIndex > 0) {
            selectedIndex--;
            break;
         }

         if (action == Canvas.RIGHT && selectedIndex < 6) {
            selectedIndex++;
         }
         break;
      // States 4, 5 and 6 are read-only screens that react only to -7.
      case 4:
         if (keyCode == -7) {
            this.enterState(32, this.getPackedByte(0));
         }
         break;
      case 5:
         if (keyCode == -7) {
            this.enterState(32, this.getPackedByte(0));
         }
         break;
      case 6:
         if (keyCode == -7) {
            this.enterState(32, this.getPackedByte(0));
         }
         break;
      case 8:
         if (keyCode != -6 && action != Canvas.FIRE) {
            if (keyCode == -7) {
               this.enterState(32, this.getPackedByte(0));
            }
            break;
         }

         // Confirming state 8 goes to state 11, which only sets MainCanvas.pendingCommand to 12.
         this.setState(11);
         break;
      // -6 or FIRE store 19 + selection in save byte 1, -7 keeps the old value, and both return to
      // list 2 at the row kept in packed byte 1.
      case 22:
         if (keyCode != -6 && action != Canvas.FIRE && keyCode != -7) {
            break;
         }

         if (keyCode != -7) {
            GameSave.setSaveByte(19 + selection, 1);
            // Choosing the fourth row (value 22) while tutorialOn is false sets the game screen's
            // screenState to 27.
            if (19 + selection == 22 && !MainScreen.tutorialOn) {
               host.gameScreen.screenState = 27;
            }
         }

         if (this.state == 22) {
            this.enterState(2, this.getPackedByte(1));
         }
         break;
      case 23: {
         listReady = true;
         // UP and DOWN only redraw the labels and text in the highlighted language. The table is
         // loaded and saved only on -6 or FIRE.
         if (action != Canvas.UP && action != Canvas.DOWN) {
            if (keyCode != -6 && action != Canvas.FIRE && keyCode != -7) {
               break;
            }

            if (keyCode != -7) {
               GameSave.setSaveByte(selection, 0);
               font.loadTable(selection);
            }

            this.enterState(2, this.getPackedByte(1));
            break;
         }

         // Labels come from the highlighted language's own entries: rows 3, 0 and 2 here, and row
         // 4 for the body text.
         this.titleText = font.getEntry(selection, 3);
         this.leftKeyText = font.getEntry(selection, 0);
         this.rightKeyText = font.getEntry(selection, 2);
         int top = scrollStart;
         // Places the text halfway between the header and the list top; for example, scrollStart
         // 80 and a 20 px header give 80 - 30 = 50.
         this.setLayout(208, font.getEntry(selection, 4), 104, top - (top - GameSave.boxHeights[6] >> 1), 160, Graphics.VCENTER | Graphics.HCENTER, 0, 0, 0);
         break;
      }
      // Any key skips the rest of the splash wait.
      case 31:
         this.splashStartTime = -1L;
         MainCanvas.splashImage = null;
         System.gc();
         MainCanvas.loadAssets(1);
         this.setState(32);
         break;
      case 32:
         // -7 in the menu stores the current row and goes to state 8, whose confirm leads to state
         // 11.
         if (keyCode != -6 && action != Canvas.FIRE) {
            if (keyCode == -7) {
               this.setPackedValue(0, selection);
               this.setState(8);
            }
            break;
         }

         // Stored before the index is shifted, so the menu reopens on the same visible row.
         this.setPackedValue(0, selection);
         // the menu may hide its first and "more games" entries
         if (GameSave.getSaveByte(3) == 0) {
            // For example, with save byte 3 at 0 and no more-games entry, the last visible row 6
            // becomes 7 and then 8, the state for text row 9.
            selection++;
         }

         if (selection == 7 && !GameSave.moreGames) {
            selection++;
         }

         this.setState(selection);
         break;
      case 33:
         // This is the first-run language prompt. -7 stores -1 in save byte 0 and quits, so the
         // prompt appears again on the next start.
         if (keyCode != -6 && action != Canvas.FIRE) {
            if (keyCode == -7) {
               GameSave.setSaveByte(-1, 0);
               MainMidlet.instance.quit();
               break;
            }

            if (action != Canvas.UP && action != Canvas.DOWN) {
               break;
            }

            this.titleText = font.getEntry(selection, 3);
            this.leftKeyText = font.getEntry(selection, 0);
            // Unlike state 23, the right-key label comes from the language's entry 1.
            this.rightKeyText = font.getEntry(selection, 1);
            int top = scrollStart;
            this.setLayout(208, font.getEntry(selection, 4), 104, top - (top - GameSave.boxHeights[6] >> 1), 160, Graphics.VCENTER | Graphics.HCENTER, 0, 0, 0);
            break;
         }

         // Saves the language in byte 0, loads its table and moves on to the sound question in
         // state 34.
         GameSave.setSaveByte(selection, 0);
         font.loadTable(selection);
         this.setState(34);
         break;
      case 34:
         if (keyCode != -6 && action != Canvas.FIRE && keyCode != -7) {
            break;
         }

         // Both answers go on to the splash state; only the select key turns the menu music
         // on and sets soundOn, while back leaves it false.
         this.setState(31);
         GameSave.soundOn = false;
         if (keyCode != -6 && action != Canvas.FIRE) {
            break;
         }

         GameSave.soundOn = true;
         host.sound.requestTrack(3, true);
         break;
      case 35:
         // The intro leaves only on -6 or FIRE.
         if (keyCode != -6 && action != Canvas.FIRE) {
            break;
         }

         this.setState(36);
         break;
      case 36:
         // Only the raw codes -6 and -7 count here; FIRE is ignored.
         if (keyCode != -6 && keyCode != -7) {
            break;
         }

         // Save byte 3 becomes 1, which adds the first menu entry and enables the text of state 1.
         // pendingCommand 0 is left for MainCanvas.
         GameSave.setSaveByte(1, 3);
         MainCanvas.pendingCommand = 0;
         host.sound.stopPlayback(true);
         // Selecting keeps tutorialOn on, and back turns it off; this decides whether the pause
         // options list shows its fourth entry.
         MainScreen.tutorialOn = keyCode == -6;
         break;
      case 40:
         // -7 goes to state 41. Selecting stores the row and enters 41 + selection, so rows 0 to 3
         // reach states 41 to 44.
         if (keyCode != -6 && action != Canvas.FIRE) {
            if (keyCode == -7) {
               this.setState(41);
            }
            break;
         }

         this.setPackedValue(0, selection);
         this.setState(41 + selection);
         break;
      case 42:
         if (keyCode != -6 && action != Canvas.FIRE) {
            if (keyCode == -7) {
               this.enterState(40, this.getPackedByte(0));
            }
            break;
         }

         // Rows map to states 45 to 48, each entered with selection 0.
         this.setPackedValue(1, selection);
         this.enterState(45 + selection, 0);
         break;
      case 43:
         if (keyCode == -7) {
            this.enterState(40, this.getPackedByte(0));
         }
         break;
      case 44:
         if (keyCode != -6 && action != Canvas.FIRE) {
            if (keyCode == -7) {
               this.enterState(40, this.getPackedByte(0));
            }
            break;
         }

         // Confirming clears the suspended flag of the game and shop screens, restarts track 3 and
         // opens the menu. enterState 32 then repaints the background because previousState is 44.
         host.gameScreen.setSuspended(false);
         host.shopScreen.setSuspended(false);
         this.inGame = false;
         host.sound.stopPlayback(true);
         host.sound.requestTrack(3, true);
         this.setState(32);
         break;
      case 47:
         if (keyCode != -6 && action != Canvas.FIRE && keyCode != -7) {
            break;
         }

         // Writes save byte 4 only when the choice differs, and returns to list 42 at the row kept
         // in packed byte 1.
         if (keyCode != -7 && GameSave.getSaveByte(4) != selection) {
            GameSave.setSaveByte(selection, 4);
         }

         this.enterState(42, this.getPackedByte(1));
         break;
      case 48:
         if (keyCode != -6 && action != Canvas.FIRE && keyCode != -7) {
            break;
         }

         // Same as state 22, but the screenState change does not depend on tutorialOn.
         if (keyCode != -7) {
            GameSave.setSaveByte(19 + selection, 1);
            if (19 + selection == 22) {
               host.gameScreen.screenState = 27;
            }
         }

         this.enterState(42, this.getPackedByte(1));
         break;
      default:
         break;
      }
   }

   /**
    * Enters with selection 0, so any list starts at its first row.
    */
   private void setState(int newState) {
      this.enterState(newState, 0);
   }

   private void enterState(int newState, int selection) {
      // Labels are cleared first, so a state that sets none shows no title or soft keys.
      this.titleText = null;
      this.leftKeyText = null;
      this.rightKeyText = null;
      // Only page 0 is cleared here, which is enough for paint, because paint draws the text pages
      // only while textPages[0] is non-null.
      this.textPages[0] = null;
      // pageCount drops to 0 so the page keys in onKeyPressed do nothing until setLayout runs again
      // for the new state.
      this.pageCount = 0;
      this.pageIndex = 0;
      this.needsRepaint = true;
      BitmapFont font = MainMidlet.instance.font;
      // Assigned before the switch because several cases read this.state; cases 7, 20/45 and 21/46
      // replace it later.
      this.state = newState;
      switch (this.state) {
      case 0:
         this.titleText = font.getTextRow(156);
         this.leftKeyText = font.getTextRow(50);
         this.rightKeyText = font.getTextRow(9);
         // State 0 only sets labels and MainCanvas.pendingCommand to 2.
         MainCanvas.pendingCommand = 2;
         break;
      case 1:
         listReady = false;
         // State 1 shows its text only when save byte 3 is 1; otherwise it goes straight to the
         // intro in state 35.
         if (GameSave.getSaveByte(3) == 1) {
            this.setLayout(208, font.getTextRow(10), 104, 104, 160, Graphics.VCENTER | Graphics.HCENTER, 0, 0, 0);
            this.titleText = font.getTextRow(2);
            this.leftKeyText = font.getTextRow(47);
            this.rightKeyText = font.getTextRow(46);
            break;
         }

         this.setState(35);
         break;
      case 2: {
         int languageCount = font.getLanguageNames().length;
         byte[][] items;
         if (languageCount > 1 && this.state == 2) {
            // An item that starts with {1, 2} or {1, 3} is a checkbox row, checked for 2;
            // drawEntry and computeMaxWidth test these bytes. The third row shows the text row
            // whose number is stored in save byte 1, and the fourth row, with the current
            // language, is added only when several languages exist.
            items = new byte[][]{BitmapFont.concat(new byte[]{1, GameSave.getSaveByte(2) == 1 ? (byte) 2 : (byte) 3}, font.getTextRow(242)),
                  BitmapFont.concat(new byte[]{1, GameSave.soundOn ? (byte) 2 : (byte) 3}, font.getTextRow(13)),
                  BitmapFont.concatWithSeparator(font.getTextRow(15), font.getTextRow(GameSave.getSaveByte(1)), (byte) 5),
                  BitmapFont.concat(font.getTextRow(-1), font.getEntry(GameSave.getSaveByte(0), 5))};
         } else {
            items = new byte[][]{BitmapFont.concat(new byte[]{1, GameSave.getSaveByte(2) == 1 ? (byte) 2 : (byte) 3}, font.getTextRow(242)),
                  BitmapFont.concat(new byte[]{1, GameSave.soundOn ? (byte) 2 : (byte) 3}, font.getTextRow(13)),
                  BitmapFont.concatWithSeparator(font.getTextRow(15), font.getTextRow(GameSave.getSaveByte(1)), (byte) 5)};
         }

         this.leftKeyText = font.getTextRow(45);
         this.titleText = font.getTextRow(3);
         this.rightKeyText = font.getTextRow(40);
         // Type 2 centres the text plus its checkboxes; the selection comes from the caller, such
         // as packed byte 1 on return.
         initList(items, 2, selection, 104, 104, 0, 0, 3, 5);
         break;
      }
      case 3:
      case 49: {
         MainCanvas.loadAssets(6);
         // All seven slots are measured so the panel size does not change as the selection moves.
         int maxNameLines = 0;
         int maxInfoLines = 0;

         // size the info panel to fit the largest entry
         for (int slot = 0; slot < 7; slot++) {
            long data = GameSave.rareSpecies[slot];
            // This uses the normal order to measure; cachedName is cleared below so paint
            // builds it again in the right order.
            this.cachedName = font.concatEntries((int) (data >> 24 & 0xffL), (int) (data >> 32) & 0xff, (byte) 5);
            byte[][] nameLines = font.wrap(this.cachedName, 184, 0);
            byte[][] infoLines = font.wrapEntry((int) (data >> 40) & 0xfff, 158, 1);
            int nameCount = nameLines.length;
            int infoCount = infoLines.length;
            maxNameLines = Math.max(maxNameLines, nameCount);
            maxInfoLines = Math.max(maxInfoLines, infoCount);
         }

         // For example, at most 2 name lines of 10 px and 4 description lines of 8 px give 20 + 32
         // + 4 = 56.
         this.panelHeight = maxNameLines * font.getHeightOf(0) + maxInfoLines * font.getHeightOf(1) + 4;
         // Centres the ball image and panel in the area between the header and the selector bar.
         // For example, a free height of 136 gives 68, a 60 px image with a 56 px panel gives (60
         // + 56 - 6) >> 1 = 55, and a 28 px header makes panelY 68 - 55 + 28 = 41.
         this.panelY = (208 - GameSave.stripHeights[5] - GameSave.boxHeights[7] - GameSave.boxHeights[6] >> 1) - (MainCanvas.trhopyBallImage.getHeight() + this.panelHeight - 6 >> 1) + GameSave.boxHeights[6];
         this.textPages[0] = null;
         this.cachedName = null;
         this.titleText = font.getTextRow(4);
         this.rightKeyText = font.getTextRow(40);
         // State 49 uses row 46 for its right key, as the other states reached from 40 do.
         if (this.state == 49) {
            this.rightKeyText = font.getTextRow(46);
         }
         break;
      }
      case 4:
         // Alternating label and value items for a type-4 list. The hours value is elapsedSeconds
         // / 3600, or 0 when startMillis is 0; for example, 7200 s shows 2.
         initList(new byte[][]{font.getTextRow(264), BitmapFont.encode(String.valueOf(GameSave.stats[0])), font.getTextRow(265), BitmapFont.encode(String.valueOf(GameSave.stats[1])),
               font.getTextRow(266), BitmapFont.encode(String.valueOf(GameSave.stats[2])), font.getTextRow(267), BitmapFont.encode(String.valueOf(GameSave.stats[3])), font.getTextRow(268),
               BitmapFont.encode(String.valueOf(GameSave.stats[4])), font.getTextRow(269), BitmapFont.encode(String.valueOf(GameSave.stats[5])), font.getTextRow(270),
               BitmapFont.encode(String.valueOf(GameSave.stats[6])), font.getTextRow(271), BitmapFont.encode(String.valueOf(GameSave.startMillis == 0L ? 0L : GameSave.elapsedSeconds() / 3600L)),
               font.getTextRow(272), BitmapFont.encode(String.valueOf(GameSave.stats[8])), font.getTextRow(273), BitmapFont.encode(String.valueOf(GameSave.stats[9])), font.getTextRow(274),
               BitmapFont.encode(String.valueOf(GameSave.stats[10])), font.getTextRow(275), BitmapFont.encode(String.valueOf(GameSave.stats[11])), font.getTextRow(276),
               BitmapFont.encode(String.valueOf(GameSave.stats[12]))}, 4, 0, 104, 104, 0, 0, 0, 5);
         this.titleText = font.getTextRow(5);
         this.rightKeyText = font.getTextRow(40);
         break;
      case 5:
         // Type 3 wraps each of the six entries as its own page, and the selection is the page
         // number.
         initList(new byte[][]{font.getTextRow(277), font.getTextRow(278), font.getTextRow(279), font.getTextRow(280), font.getTextRow(281), font.getTextRow(282)}, 3, 0, 104, 40, 2, 1, 3, 5);
         this.titleText = font.getTextRow(6);
         this.rightKeyText = font.getTextRow(40);
         break;
      case 6:
         // The MIDlet-Version application property is spliced between text rows 32 and 33.
         this.setLayout(208, BitmapFont.concat(BitmapFont.concat(font.getTextRow(32), BitmapFont.encode(MainMidlet.instance.getAppProperty("MIDlet-Version"))), font.getTextRow(33)), 104,
               104, 160, Graphics.VCENTER | Graphics.HCENTER, 0, 0, 0);
         listReady = false;
         this.titleText = font.getTextRow(7);
         this.rightKeyText = font.getTextRow(40);
         break;
      case 7:
         try {
            this.titleText = font.getTextRow(156);
            this.leftKeyText = font.getTextRow(50);
            this.rightKeyText = font.getTextRow(9);
            // The state returns to 32 with menu labels before the platform request, and the menu
            // list stays active. The app quits only when platformRequest returns true, and any
            // exception is ignored.
            this.state = 32;
            MainMidlet app = MainMidlet.instance;
            if (app.platformRequest(app.getAppProperty("More-Games"))) {
               app.quit();
            }
            break;
         } catch (Exception ex) {
            break;
         }
      case 8:
      case 44:
         // States 8 and 44 share one yes/no text screen built from row 28.
         this.setLayout(208, font.getTextRow(28), 104, 104, 160, Graphics.VCENTER | Graphics.HCENTER, 0, 0, 0);
         listReady = false;
         this.leftKeyText = font.getTextRow(42);
         this.rightKeyText = font.getTextRow(43);
         this.titleText = font.getTextRow(9);
         break;
      case 11:
         MainCanvas.pendingCommand = 12;
         break;
      case 20:
      case 45:
         // Flips save byte 2 between 0 and 1. setFlag then rewrites the checkbox byte of the
         // selected row, which is the row that led here.
         if (GameSave.getSaveByte(2) == 1) {
            GameSave.setSaveByte(0, 2);
         } else {
            GameSave.setSaveByte(1, 2);
         }

         setFlag(GameSave.getSaveByte(2));
         this.leftKeyText = font.getTextRow(45);
         this.titleText = font.getTextRow(3);
         if (this.state == 20) {
            this.rightKeyText = font.getTextRow(40);
         } else {
            this.rightKeyText = font.getTextRow(46);
         }

         // Toggling a checkbox does not leave the list: the state goes back to the one saved in
         // onKeyPressed, and only the flag byte of the selected entry changes.
         this.state = this.previousState;
         break;
      case 21:
      case 46:
         if (GameSave.soundOn) {
            GameSave.soundOn = false;
            // Turning sound on requests track 3 only from state 21; the in-game path through 46
            // starts no music.
            this.host.sound.stopPlayback(false);
         } else {
            GameSave.soundOn = true;
            if (this.state == 21) {
               this.host.sound.requestTrack(3, true);
            }
         }

         setSelectedFlag(GameSave.soundOn);
         this.leftKeyText = font.getTextRow(45);
         this.titleText = font.getTextRow(3);
         if (this.state == 21) {
            this.rightKeyText = font.getTextRow(40);
         } else {
            this.rightKeyText = font.getTextRow(46);
         }

         this.state = this.previousState;
         break;
      case 22: {
         // The selection is byte 1 minus 19; for example, a stored 21 highlights row 2.
         initList(new byte[][]{font.getTextRow(19), font.getTextRow(20), font.getTextRow(21), font.getTextRow(22)}, 0, GameSave.getSaveByte(1) - 19, 104, 104, 0, 0, 3, 5);
         int top = scrollStart;
         // The explanation text uses the full 208 px width and sits above the list, placed as in
         // onKeyPressed state 23.
         this.setLayout(208, font.getTextRow(18), 104, top - (top - GameSave.boxHeights[6] >> 1), 208, Graphics.VCENTER | Graphics.HCENTER, 0, 0, 0);
         this.titleText = font.getTextRow(17);
         this.leftKeyText = font.getTextRow(50);
         this.rightKeyText = font.getTextRow(46);
         break;
      }
      case 23: {
         int language = GameSave.getSaveByte(0);
         // The list shows the language names, and the saved language is highlighted.
         initList(font.getLanguageNames(), 0, language, 104, 104, 0, 0, 3, 5);
         int top = scrollStart;
         this.setLayout(208, font.getEntry(language, 4), 104, top - (top - GameSave.boxHeights[6] >> 1), 160, Graphics.VCENTER | Graphics.HCENTER, 0, 0, 0);
         this.titleText = font.getEntry(language, 3);
         this.leftKeyText = font.getEntry(language, 0);
         this.rightKeyText = font.getEntry(language, 2);
         break;
      }
      case 30:
         // Restarts the splash timer for state 30.
         this.splashStartTime = -1L;
         break;
      case 31:
         MainCanvas.loadAssets(4);
         listReady = false;
         this.titleText = font.getTextRow(156);
         this.leftKeyText = font.getTextRow(50);
         this.rightKeyText = font.getTextRow(9);
         break;
      case 32:
         // After quitting from state 44, the back buffer still holds the in-game background, and
         // inGame is now false, so it is repainted in the menu palette.
         if (this.previousState == 44) {
            this.drawBackground(MainCanvas.backBuffer.getGraphics());
         }

         this.buildMenu(selection);
         this.titleText = font.getTextRow(156);
         this.leftKeyText = font.getTextRow(50);
         this.rightKeyText = font.getTextRow(9);
         break;
      case 33: {
         int saved = GameSave.getSaveByte(0);
         // An unsaved language (-1) highlights index 0.
         int language = saved == -1 ? 0 : saved;
         initList(font.getLanguageNames(), 0, language, 104, 104, 0, 0, 3, 5);
         int top = scrollStart;
         this.setLayout(208, font.getEntry(language, 4), 104, top - (top - GameSave.boxHeights[6] >> 1), 160, Graphics.VCENTER | Graphics.HCENTER, 0, 0, 0);
         this.titleText = font.getEntry(language, 3);
         this.leftKeyText = font.getEntry(language, 0);
         this.rightKeyText = font.getEntry(language, 1);
         break;
      }
      case 34:
         // Unlike most text screens, the text is anchored at the top instead of centred.
         this.setLayout(208, font.getTextRow(0), 104, 104, 160, Graphics.TOP | Graphics.HCENTER, 0, 0, 0);
         listReady = false;
         this.titleText = font.getTextRow(13);
         this.leftKeyText = font.getTextRow(42);
         this.rightKeyText = font.getTextRow(43);
         break;
      case 35: {
         MainCanvas.loadAssets(5);
         // Height left for text below the header and picture, within a 156 px area, less 3 px.
         int textHeight = 156 - GameSave.boxHeights[6] - MainCanvas.isolaImage.getHeight() - 3;
         this.setLayout(textHeight, font.getTextRow(37), 104, 120, 181, Graphics.TOP | Graphics.HCENTER, -2, 1, 0);
         // Needs textPages[0] from the setLayout just above; the block height is the isola image
         // plus the first page's lines.
         int blockHeight = MainCanvas.isolaImage.getHeight() + this.textPages[0].length * (font.getLineHeight() - 2);
         // Centers the block under the header within the 156 px area; for example, with header 28
         // and block 100 the margin is (156-28-100)>>1 = 14.
         int topMargin = 156 - GameSave.boxHeights[6] - blockHeight >> 1;
         this.pictureY = GameSave.boxHeights[6] + topMargin;
         // Text starts one line height below the picture, and the arrows sit 5 px below the
         // picture and 5 px below the text area.
         this.pageY = this.pictureY + MainCanvas.isolaImage.getHeight() + font.getLineHeight();
         this.upArrowY = this.pictureY + MainCanvas.isolaImage.getHeight() + 5;
         this.downArrowY = this.upArrowY + textHeight + 5;
         this.titleText = font.getTextRow(283);
         this.leftKeyText = font.getTextRow(44);
         // The start time read by the hours statistic in state 4.
         GameSave.startMillis = System.currentTimeMillis();
         break;
      }
      case 36:
         // The intro picture is freed once the intro ends.
         MainCanvas.isolaImage = null;
         System.gc();
         this.setLayout(208, font.getTextRow(34), 104, 104, 155, Graphics.VCENTER | Graphics.HCENTER, 0, 0, 0);
         this.titleText = font.getTextRow(284);
         this.leftKeyText = font.getTextRow(42);
         this.rightKeyText = font.getTextRow(43);
         this.setPackedValue(-1, 0);
         break;
      case 40:
         // Entering the pause list marks the game as running and saves it first.
         this.inGame = true;
         GameSave.saveGame();
         initList(new byte[][]{font.getTextRow(30), font.getTextRow(3), font.getTextRow(6), font.getTextRow(31)}, 1, selection, 104, 104, 0, 0, 3, 5);
         this.leftKeyText = font.getTextRow(50);
         this.rightKeyText = font.getTextRow(46);
         this.titleText = font.getTextRow(40);
         break;
      case 41:
         listReady = false;
         // Clears needsRepaint so the back buffer is not blitted. No soft-key labels are shown,
         // and MainCanvas.pendingCommand becomes 8.
         this.needsRepaint = false;
         this.leftKeyText = null;
         this.rightKeyText = null;
         this.titleText = font.getTextRow(40);
         this.setPackedValue(-1, 0);
         MainCanvas.pendingCommand = 8;
         break;
      case 42:
         // The first two rows are checkboxes handled by states 45 and 46. The third row shows text
         // row 24 plus save byte 4.
         if (MainScreen.tutorialOn) {
            initList(new byte[][]{BitmapFont.concat(new byte[]{1, GameSave.getSaveByte(2) == 1 ? (byte) 2 : (byte) 3}, font.getTextRow(242)),
                  BitmapFont.concat(new byte[]{1, GameSave.soundOn ? (byte) 2 : (byte) 3}, font.getTextRow(13)),
                  BitmapFont.concatWithSeparator(font.getTextRow(14), font.getTextRow(GameSave.getSaveByte(4) + 24), (byte) 5)}, 2, selection, 104, 104, 0, 0, 3, 5);
         } else {
            initList(new byte[][]{BitmapFont.concat(new byte[]{1, GameSave.getSaveByte(2) == 1 ? (byte) 2 : (byte) 3}, font.getTextRow(242)),
                  BitmapFont.concat(new byte[]{1, GameSave.soundOn ? (byte) 2 : (byte) 3}, font.getTextRow(13)),
                  BitmapFont.concatWithSeparator(font.getTextRow(14), font.getTextRow(GameSave.getSaveByte(4) + 24), (byte) 5), BitmapFont.concatWithSeparator(font.getTextRow(15), font.getTextRow(GameSave.getSaveByte(1)), (byte) 5)}, 2, selection,
                  104, 104, 0, 0, 3, 5);
         }

         this.leftKeyText = font.getTextRow(45);
         this.rightKeyText = font.getTextRow(46);
         this.titleText = font.getTextRow(3);
         break;
      case 43:
         initList(new byte[][]{font.getTextRow(277), font.getTextRow(278), font.getTextRow(279), font.getTextRow(280), font.getTextRow(281), font.getTextRow(282)}, 3, 0, 104, 40, 2, 1, 3, 5);
         this.rightKeyText = font.getTextRow(46);
         this.titleText = font.getTextRow(6);
         break;
      case 47: {
         // Rows 24 to 26 match save byte 4 values 0 to 2, so the stored value is the starting
         // selection.
         initList(new byte[][]{font.getTextRow(24), font.getTextRow(25), font.getTextRow(26)}, 0, GameSave.getSaveByte(4), 104, 104, 0, 0, 3, 5);
         int top = scrollStart;
         this.setLayout(208, font.getTextRow(23), 104, top - (top - GameSave.boxHeights[6] >> 1), 208, Graphics.VCENTER | Graphics.HCENTER, 0, 0, 0);
         this.leftKeyText = font.getTextRow(50);
         this.rightKeyText = font.getTextRow(46);
         this.titleText = font.getTextRow(296);
         break;
      }
      case 48: {
         initList(new byte[][]{font.getTextRow(19), font.getTextRow(20), font.getTextRow(21), font.getTextRow(22)}, 0, GameSave.getSaveByte(1) - 19, 104, 104, 0, 0, 3, 5);
         int top = scrollStart;
         this.setLayout(208, font.getTextRow(18), 104, top - (top - GameSave.boxHeights[6] >> 1), 208, Graphics.VCENTER | Graphics.HCENTER, 0, 0, 0);
         this.titleText = font.getTextRow(17);
         this.leftKeyText = font.getTextRow(50);
         this.rightKeyText = font.getTextRow(46);
         break;
      }
      default:
         break;
      }
   }

   private void buildMenu(int selection) {
      BitmapFont font = MainMidlet.instance.font;
      int count = 0;
      // Twenty slots is more than the nine possible rows; the exact-size copy below makes
      // entries.length equal the visible row count, which drawList and moveSelection rely on.
      byte[][] buffer = new byte[20][];
      // The first entry and the "more games" entry are optional; onKeyPressed state 32 shifts the
      // index to match whichever are missing.
      if (GameSave.getSaveByte(3) == 1) {
         buffer[count++] = font.getTextRow(1);
      }

      buffer[count++] = font.getTextRow(2);
      buffer[count++] = font.getTextRow(3);
      buffer[count++] = font.getTextRow(4);
      buffer[count++] = font.getTextRow(5);
      buffer[count++] = font.getTextRow(6);
      buffer[count++] = font.getTextRow(7);
      if (GameSave.moreGames) {
         buffer[count++] = font.getTextRow(8);
      }

      buffer[count++] = font.getTextRow(9);
      byte[][] items = new byte[count][];

      for (int index = 0; index < items.length; index++) {
         items[index] = buffer[index];
      }

      // Type 1 left-aligns the rows inside a centred highlight.
      initList(items, 1, selection, 104, 104, 0, 0, 3, 5);
   }

   protected void enter(int newState) {
      // Entering the pause list counts as in-game even before enterState runs.
      if (newState == 40) {
         this.inGame = true;
      }

      // Track 3 is requested unless a game is running or MainCanvas.pendingCommand is 9.
      if (!this.inGame && MainCanvas.pendingCommand != 9) {
         this.host.sound.requestTrack(3, true);
      }

      // When the screen was suspended, this call only resumes it; the options list is rebuilt
      // just for state 2 so its checkbox labels follow current values.
      if (this.suspended) {
         this.setSuspended(false);
         if (newState == 2) {
            this.enterState(newState, selectedEntry);
         }
         return;
      }

      // State 30 loads only set 3 and skips the background. Every other state loads set 0 and
      // repaints the back buffer before setup.
      if (newState == 30) {
         MainCanvas.loadAssets(3);
      } else {
         MainCanvas.loadAssets(0);
         this.drawBackground(MainCanvas.backBuffer.getGraphics());
      }

      // Restores the row kept in packed byte 0 as the starting selection.
      this.enterState(newState, this.getPackedByte(0));
   }

   protected void exit() {
      // Frees both splash images whatever the current state.
      MainCanvas.oberonImage = null;
      MainCanvas.splashImage = null;
      System.gc();
   }

   /**
    * Paints layered strips into the given Graphics, usually the back buffer. The in-game palette
    * uses strip 4 over a solid band of strip 3's height, and the menu palette uses strips 0 and 1.
    * Both end with ground strip 2 just above the footer.
    */
   public void drawBackground(Graphics graphics) {
      SpriteSheet sprites = MainCanvas.assetsSheet;
      int groundY;
      if (this.inGame) {
         graphics.setColor(2723316);
         graphics.fillRect(0, 0, 208, 208);
         int layerY = 208 - GameSave.boxHeights[2] - GameSave.stripHeights[2] - GameSave.stripHeights[4];
         // For example, a 30 px header and layerY 20 give an overlap of 10, so 10 rows less are
         // drawn, starting 10 px lower.
         int overlap = GameSave.boxHeights[1] > layerY ? GameSave.boxHeights[1] - layerY : 0;
         // When the shallow top layer would reach above the header (boxHeights[1]), the part
         // that overlaps is cut off by moving both the source y and the destination y down.
         MainCanvas.drawTiled(graphics, sprites, GameSave.stripX[4], GameSave.stripY[4] + overlap, 0, layerY + overlap, 208, GameSave.stripHeights[4] - overlap, GameSave.stripTileWidths[4], GameSave.stripHeights[4] - overlap, GameSave.stripTileWidths[4]);
         int middleY = 208 - GameSave.boxHeights[2] - GameSave.stripHeights[2] - GameSave.stripHeights[3];
         graphics.setColor(1125937);
         graphics.fillRect(0, middleY, 208, GameSave.stripHeights[3]);
         groundY = middleY + GameSave.stripHeights[3];
      } else {
         graphics.setColor(2657524);
         graphics.fillRect(0, 0, 208, 208);
         int layerY = 208 - GameSave.boxHeights[2] - GameSave.stripHeights[2] - GameSave.stripHeights[0];
         int overlap = GameSave.boxHeights[1] > layerY ? GameSave.boxHeights[1] - layerY : 0;
         MainCanvas.drawTiled(graphics, sprites, GameSave.stripX[0], GameSave.stripY[0] + overlap, 0, layerY + overlap, 208, GameSave.stripHeights[0] - overlap, GameSave.stripTileWidths[0], GameSave.stripHeights[0] - overlap, GameSave.stripTileWidths[0]);
         int middleY = 208 - GameSave.boxHeights[2] - GameSave.stripHeights[2] - GameSave.stripHeights[1];
         MainCanvas.drawTiled(graphics, sprites, GameSave.stripX[1], GameSave.stripY[1], 0, middleY, 208, GameSave.stripHeights[1], GameSave.stripTileWidths[1], GameSave.stripHeights[1], GameSave.stripTileWidths[1]);
         groundY = middleY + GameSave.stripHeights[1];
      }

      MainCanvas.drawTiled(graphics, sprites, GameSave.stripX[2], GameSave.stripY[2], 0, groundY, 208, GameSave.stripHeights[2], GameSave.stripTileWidths[2], GameSave.stripHeights[2], GameSave.stripTileWidths[2]);
   }

   protected void drawFrame(Graphics graphics, byte[] title, byte[] leftLabel, byte[] rightLabel) {
      SpriteSheet sprites = MainCanvas.assetsSheet;
      // Two header boxes span the top, then the title box sits inside them.
      MainCanvas.drawLabeledBox(graphics, sprites, 0, 0, 208, 0, 0, null);
      MainCanvas.drawLabeledBox(graphics, sprites, 15, 0, 178, 0, 6, null);
      // The title panel is inset by 15 plus the cap width on each side, so its width is 208 minus
      // twice that inset.
      MainCanvas.drawLabeledBox(graphics, sprites, 15 + GameSave.boxCapWidths[6], 1, 208 - (15 + GameSave.boxCapWidths[6] << 1), 0, 1, title);
      // The footer strip starts boxHeights[2] px above the bottom.
      int barY = 208 - GameSave.boxHeights[2];
      MainCanvas.drawTiled(graphics, sprites, GameSave.stripX[5], GameSave.stripY[5], 0, barY, 208, GameSave.stripHeights[5], GameSave.stripTileWidths[5], GameSave.stripHeights[5], GameSave.stripTileWidths[5]);
      if (leftLabel != null) {
         // The 54 px soft-key boxes sit at x 0 and x 154, flush with each screen edge.
         MainCanvas.drawLabeledBoxAt(graphics, sprites, 0, 208 - GameSave.boxHeights[2], 54, 0, 2, leftLabel, -4, 1);
      }

      if (rightLabel != null) {
         MainCanvas.drawLabeledBoxAt(graphics, sprites, 154, 208 - GameSave.boxHeights[3], 54, 0, 3, rightLabel, 4, 1);
      }
   }

   /**
    * Draws the ball image centred, then three rectangles each inset by 1 px as border, black edge
    * and fill. The selector bar box sits above footer strip 5.
    */
   protected void drawPanel(Graphics graphics) {
      int height = this.panelHeight;
      int top = this.panelY;
      graphics.drawImage(MainCanvas.trhopyBallImage, 208 - MainCanvas.trhopyBallImage.getWidth() >> 1, top, Graphics.TOP | Graphics.LEFT);
      graphics.setColor(8936131);
      graphics.fillRect(12, top + MainCanvas.trhopyBallImage.getHeight() - 6, 184, height);
      graphics.setColor(0);
      graphics.fillRect(13, top + MainCanvas.trhopyBallImage.getHeight() - 6 + 1, 182, height - 2);
      graphics.setColor(3941726);
      graphics.fillRect(14, top + MainCanvas.trhopyBallImage.getHeight() - 6 + 2, 180, height - 4);
      MainCanvas.drawLabeledBox(graphics, MainCanvas.assetsSheet, 0, 208 - GameSave.stripHeights[5] - GameSave.boxHeights[7], 208, 0, 7, null);
      // Repeats the state-3/49 label setup on every frame, because drawFrame has already drawn
      // with the previous values.
      listReady = false;
      BitmapFont font = MainMidlet.instance.font;
      this.titleText = font.getTextRow(4);
      if (this.state == 3) {
         this.rightKeyText = font.getTextRow(40);
      } else {
         this.rightKeyText = font.getTextRow(46);
      }
   }

   /**
    * Repeated keys are ignored.
    */
   protected void onKeyRepeated(int keyCode) {
   }

   public void setSuspended(boolean suspended) {
      super.setSuspended(suspended);
      if (!suspended) {
         // Resuming forces a back-buffer copy on the next render, so whatever covered the
         // screen is erased.
         this.needsRepaint = true;
      }
   }

   /**
    * Returns the live state, which case 7 and the toggle cases may have rewritten.
    */
   protected int getEnterState() {
      return this.state;
   }

   /**
    * Stores the placement that render uses each frame and splits the text into pages no taller
    * than maxHeight.
    */
   private void setLayout(int maxHeight, byte[] text, int x, int y, int width, int anchor, int spacing, int style, int glyphRow) {
      this.pageX = x;
      this.pageY = y;
      this.pageAnchor = anchor;
      this.pageFontSet = style;
      this.pageGlyphRow = glyphRow;
      this.pageSpacing = spacing;
      // Replaces the whole textPages array with one byte[][] per page, so textPages[0]
      // afterwards is the first page, and pageCount follows the page count returned by
      // paginate.
      this.textPages = MainMidlet.instance.font.paginate(width, maxHeight, text, style, spacing);
      // pageIndex is not reset here; enterState sets it to 0 before it calls this.
      this.pageCount = this.textPages.length;
   }

   /**
    * The current list items. For type 2, bytes 0 and 1 of an item mark a checkbox and its state,
    * and they are edited in place.
    */
   private static byte[][] entries = null;
   /**
    * 0 centred text, 1 left-aligned, 2 left-aligned with checkboxes, 3 one wrapped entry per page,
    * 4 label/value pairs split into pages.
    */
   private static int layoutType;
   /**
    * Running y while drawList draws rows; it is reset to scrollStart after each pass.
    */
   private static int itemY;
   public static int selectedEntry = 1;
   /**
    * Lets drawEntry draw the highlight box only once per drawList pass.
    */
   protected static boolean firstDrawPending = true;
   private static int entryWidth;
   private static int entryX;
   private static BitmapFont listRenderer = MainMidlet.instance.font;
   /**
    * Top y of the first row, from resetScroll. States read it to place text above the list.
    */
   static int scrollStart;
   public static boolean listReady = false;
   private static int listCenterX;
   private static int anchorY;
   static byte[][][] listPages = null;
   /**
    * Number of checkbox rows, counted only for type-2 lists; onKeyPressed state 2 compares the
    * selection with it.
    */
   public static int checkboxCount = 0;
   private static int textStyle = 0;
   private static int listGlyphRow = 0;
   private static int itemSpacing = 3;
   /**
    * Rows shown at once for types 0 to 2, and pairs per page for type 4.
    */
   private static int visiblePerPage = 5;

   /**
    * All list state is static and shared; each call replaces the previous list, and checkboxCount
    * is counted again by computeMaxWidth.
    */
   public static void initList(byte[][] items, int type, int selection, int centerX, int centerY, int style, int glyphRow, int spacing, int maxVisible) {
      checkboxCount = 0;
      entries = items;
      layoutType = type;
      listCenterX = centerX;
      anchorY = centerY;
      itemSpacing = spacing;
      int count = items.length;
      // Takes the smaller of count and maxVisible, so short lists are centred on their real
      // height.
      if (count < maxVisible) {
         visiblePerPage = count;
      } else {
         visiblePerPage = maxVisible;
      }

      textStyle = style;
      listGlyphRow = glyphRow;
      listRenderer.currentSet = style;
      listRenderer.glyphRow = glyphRow;
      // Must follow the spacing, visible-count and font settings above, since resetScroll measures
      // with them.
      resetScroll(count);
      selectedEntry = selection;
      switch (layoutType) {
      case 0:
         // Pads the widest item by 26 px for centred lists and by 16 px for the others.
         entryWidth = computeMaxWidth(count) + 26;
         entryX = centerX - (entryWidth >> 1);
         break;
      case 1:
         entryWidth = computeMaxWidth(count) + 16;
         entryX = centerX - (entryWidth >> 1);
         break;
      case 2:
         entryWidth = computeMaxWidth(count) + 16;
         // Checkbox lists leave 8 px of gap plus a 16 px box to the right when centering; for
         // example, width 100 gives entryWidth 116 and entryX = 104 - 70 = 34.
         entryX = centerX - (entryWidth + 8 + 16 >> 1);
         break;
      case 3:
         listRenderer.currentSet = 1;
         listRenderer.glyphRow = 0;
         // One wrapped page per entry at 184 px; moveSelection then bounds by listPages.length.
         listPages = new byte[count][][];

         for (int index = 0; index < count; index++) {
            listPages[index] = listRenderer.wrap(entries[index], 184, listRenderer.currentSet);
         }
         break;
      case 4: {
         // label/value pairs split into pages
         int pairCount = count >> 1;
         int pages;
         if (pairCount % visiblePerPage > 0) {
            pages = pairCount / visiblePerPage + 1;
         } else {
            pages = pairCount / visiblePerPage;
         }

         // Starts at -1 for the pre-increment. Unfilled slots stay null, and drawList stops at the
         // first null.
         int source = -1;
         int perPage = visiblePerPage << 1;
         listPages = new byte[pages][perPage][];

         for (int page = 0; page < pages; page++) {
            for (int slot = 0; slot < perPage && source < count - 1; slot++) {
               listPages[page][slot] = entries[++source];
            }
         }
         break;
      }
      default:
         break;
      }

      listReady = true;
   }

   public static void drawList(Graphics graphics) {
      // Re-armed so the highlight is drawn once in this pass.
      firstDrawPending = true;
      int count = entries.length;
      listRenderer.currentSet = textStyle;
      listRenderer.glyphRow = listGlyphRow;
      switch (layoutType) {
      case 0:
      case 1:
      case 2: {
         // Centres the window on the selection, then clamps it to the list. For example, count 9,
         // 5 visible and selection 8 give first 6, clamped to 4, so rows 4 to 8 are shown.
         int first = selectedEntry - (visiblePerPage - 1 >> 1);
         if (first < 0) {
            first = 0;
         } else if (visiblePerPage + first > count) {
            first = count - visiblePerPage;
            if (first < 0) {
               first = 0;
            }
         }

         int last = first + visiblePerPage - 1;
         if (last > count - 1) {
            last = count - 1;
         }

         // Arrows mark whether the selection can still move, not whether rows are hidden.
         if (selectedEntry > 0) {
            MainCanvas.assetsSheet.drawFrame(graphics, 125, 101, 100, itemY - 6 - 1, 9, 7);
         }

         for (int index = first; index <= last; index++) {
            drawEntry(index, graphics);
            itemY += listRenderer.getLineHeight() + itemSpacing;
         }

         if (selectedEntry < count - 1) {
            MainCanvas.assetsSheet.drawFrame(graphics, 125, 94, 100, itemY + 6, 9, 7);
         }

         itemY = scrollStart;
         break;
      }
      case 3:
         // selectedEntry is the page index here, and the page number is shown 1-based at the
         // bottom right.
         listRenderer.drawLines(graphics, listPages[selectedEntry], 18, anchorY + 12, Graphics.TOP | Graphics.LEFT, 0);
         listRenderer.drawText(graphics, BitmapFont.encode(Integer.toString(selectedEntry + 1)), 199, 157, Graphics.TOP | Graphics.LEFT);
         if (selectedEntry > 0) {
            MainCanvas.assetsSheet.drawFrame(graphics, 125, 101, 100, 35, 9, 7);
         }

         if (selectedEntry < count - 1) {
            MainCanvas.assetsSheet.drawFrame(graphics, 125, 94, 100, 157, 9, 7);
         }
         break;
      case 4: {
         int done = 0;
         listRenderer.currentSet = 1;
         listRenderer.glyphRow = 0;
         // The page number appears only when the pairs do not fit on one page.
         if (count >> 1 > visiblePerPage) {
            listRenderer.drawText(graphics, BitmapFont.encode(Integer.toString(selectedEntry + 1)), 199, 157, Graphics.TOP | Graphics.LEFT);
         }

         listRenderer.currentSet = textStyle;
         listRenderer.glyphRow = listGlyphRow;
         int perPage = visiblePerPage << 1;

         for (int slot = 0; slot < perPage && done == 0; slot++) {
            byte[] label = listPages[selectedEntry][slot];
            if (label == null) {
               done = 1;
            } else {
               listRenderer.drawText(graphics, label, 10, itemY, Graphics.TOP | Graphics.LEFT);
               // The pre-increment consumes the value slot, so each pass draws one pair on one
               // line.
               listRenderer.drawText(graphics, listPages[selectedEntry][++slot], 198, itemY, Graphics.TOP | Graphics.RIGHT);
               itemY += listRenderer.getLineHeight() + itemSpacing;
            }
         }

         if (selectedEntry > 0) {
            MainCanvas.assetsSheet.drawFrame(graphics, 125, 101, 100, 35 + itemSpacing + 5, 9, 7);
         }

         // Bounded by the page count, not by the item count.
         if (selectedEntry < listPages.length - 1) {
            MainCanvas.assetsSheet.drawFrame(graphics, 125, 94, 100, 157, 9, 7);
         }

         itemY = scrollStart;
         break;
      }
      default:
         break;
      }
   }

   private static void drawEntry(int index, Graphics graphics) {
      // Draws the highlight box under the selected row only.
      if (firstDrawPending && selectedEntry == index) {
         MainCanvas.drawLabeledBox(graphics, MainCanvas.assetsSheet, entryX, itemY, entryWidth, 0, 8, null);
         firstDrawPending = false;
      }

      switch (layoutType) {
      case 0:
         listRenderer.drawText(graphics, entries[index], listCenterX, itemY + (GameSave.boxHeights[8] >> 1), Graphics.VCENTER | Graphics.HCENTER);
         break;
      case 1:
         listRenderer.drawText(graphics, entries[index], entryX + 8, itemY + (GameSave.boxHeights[8] >> 1), Graphics.VCENTER | Graphics.LEFT);
         break;
      case 2:
         listRenderer.drawText(graphics, entries[index], entryX + 8, itemY + (GameSave.boxHeights[8] >> 1), Graphics.VCENTER | Graphics.LEFT);
         // entries starting with 1 carry a checkbox whose state is in the second byte
         if (entries[index][0] == 1) {
            int boxX = entryX + entryWidth + 8;
            int boxY = itemY + itemSpacing;
            MainCanvas.drawLabeledBox(graphics, MainCanvas.assetsSheet, boxX, boxY, 16, 0, 4, null);
            // 2 draws the tick; 3 leaves the box empty.
            if (entries[index][1] == 2) {
               MainCanvas.assetsSheet.drawFrame(graphics, 115, 108, boxX + itemSpacing, boxY + 1, 20, 12);
            }
         }
         break;
      default:
         break;
      }
   }

   private static void resetScroll(int count) {
      // Centres the visible block on anchorY. For example, 5 rows of 12 px with 3 px spacing give
      // (60 + 12) >> 1 = 36, so anchor 104 starts at 68.
      itemY = anchorY - (visiblePerPage * listRenderer.getLineHeight() + (visiblePerPage - 1) * itemSpacing >> 1);
      scrollStart = itemY;
   }

   protected static int moveSelection(int action) {
      // Without an active list, no selection is reported and callers see -1.
      if (!listReady) {
         return -1;
      }

      if (action == Canvas.UP && selectedEntry > 0) {
         selectedEntry--;
      } else if (action == Canvas.DOWN) {
         int count = entries.length;
         // Paged lists move by page, so the upper bound is the page count.
         if (layoutType == 4 || layoutType == 3) {
            count = listPages.length;
         }

         if (selectedEntry < count - 1) {
            selectedEntry++;
         }
      }

      // Returns the selection even when it did not move, such as at either end of the list.
      return selectedEntry;
   }

   private static int computeMaxWidth(int count) {
      // Stays -1 for an empty list. The checkbox count is added to the value that initList reset
      // to 0.
      int maxWidth = -1;

      for (byte index = 0; index < count; index++) {
         int width = listRenderer.measureWidth(entries[index]);
         if (layoutType == 2 && entries[index][0] == 1) {
            checkboxCount++;
         }

         if (width > maxWidth) {
            maxWidth = width;
         }
      }

      return maxWidth;
   }

   public static void setSelectedFlag(boolean on) {
      int flag = on ? 2 : 3;
      // Writes into the item array built by enterState, so the next draw shows the change without
      // rebuilding the list.
      entries[selectedEntry][1] = (byte) flag;
   }

   public static void setFlag(int value) {
      // Maps a stored 1 to checked (2) and any other value to unchecked (3).
      int flag = value == 1 ? 2 : 3;
      entries[selectedEntry][1] = (byte) flag;
   }
}
