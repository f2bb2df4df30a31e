import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class StateScreen extends BaseScreen {
   private int state;
   protected GameCanvas host = null;
   private long pressStartTime = -1L;
   private int previousState = -1;
   public static int selectedIndex = 0;
   private byte[][][] thumbnails = new byte[1][][];
   private int pageCount = 1;
   private int pageIndex = 0;
   private int upArrowY = 0;
   private int downArrowY = 0;
   private int listX = 0;
   private int listY = 0;
   private int listWidth = 0;
   private int listStyle = 0;
   private int listHeight = 0;
   private int listAnchor = 0;
   private byte[] cachedImage = null;
   private boolean needsRepaint = false;
   private byte[] backgroundImage = null;
   private byte[] titleImage = null;
   private byte[] footerImage = null;
   private int panelHeight = 0;
   private int panelY = 0;
   private boolean fromMenu = false;
   private int headerY;

   StateScreen(GameCanvas host, int state) {
      opaque = true;
      this.host = host;
      this.state = state;
   }

   protected void update(long now) {
      // States 30 and 31 are the two timed splash screens; the first update call starts the timer
      // and a later one acts once more than 3000 ms have passed.
      if (this.state == 30 || this.state == 31) {
         // splash screens advance on their own after three seconds
         if (this.pressStartTime == -1L) {
            this.pressStartTime = System.currentTimeMillis();
         } else if (System.currentTimeMillis() - this.pressStartTime > 3000L) {
            this.pressStartTime = -1L;
            if (this.state == 30) {
               GameCanvas.loadResources(0);
               this.drawBackground(GameCanvas.backBuffer.getGraphics());
               ByteFont font = ObrFT.app.font;
               // With more than one language and none saved yet (-1), the language prompt (33)
               // comes first; otherwise the saved or only language is selected and the next screen
               // is 34.
               if (font.languages().length > 1) {
                  int language = SaveGame.readSlot(0);
                  if (language == -1) {
                     this.setState(33);
                  } else {
                     font.select(language);
                     this.setState(34);
                  }
               } else {
                  font.select(0);
                  this.setState(34);
               }

               // The logo is released only after the background has been drawn to the back buffer
               // and the next state is set up, so it frees memory before the next screen loads.
               GameCanvas.logoImage = null;
               System.gc();
            } else if (this.state == 31) {
               GameCanvas.splashImage = null;
               System.gc();
               GameCanvas.loadResources(1);
               this.setState(32);
            }
         }
      }
   }

   protected void paint(Graphics graphics) {
      if (this.state != 30 && this.state != 31) {
         // The back buffer is copied only after a key press, a state change or being hidden, which
         // saves a full-screen blit on frames where nothing changed.
         if (this.needsRepaint) {
            graphics.drawImage(GameCanvas.backBuffer, 0, 0, 20);
         }

         this.drawFrame(graphics, this.backgroundImage, this.titleImage, this.footerImage);
      }

      ByteFont font = ObrFT.app.font;
      switch (this.state) {
      case 3:
      case 49: {
         this.drawPanel(graphics);
         // The shared list is switched off so that the generic list drawing below does not paint
         // over the slot panel.
         listReady = false;
         // The selector bar sits above the footer row; the seven slot icons are drawn across it,
         // 31 px apart, starting after the left cap width.
         int barY = 300 - SaveGame.rowHeights[5] - SaveGame.glyphHeights[7];
         int slotX = SaveGame.glyphWidths[7] + 4;
         int slotY = barY + ((SaveGame.glyphHeights[7] >> 1) - 6);
         font.setStyle(0);
         font.setAlign(0);

         for (int slot = 0; slot < 7; slot++) {
            int unlocked = SaveGame.readSlot(5 + slot);
            if (slot == selectedIndex) {
               int textY = this.panelY + 88 - 7;
               if (unlocked == 1) {
                  long data = SaveGame.slotData[slot];
                  // Packed slot data: bits 8-15 are the body frame index, 16-23 the fin frame,
                  // 24-31 and 32-39 two text ids, and 40-51 the description text id.
                  int bodyIndex = (int) (data >> 8) & 0xff;
                  int finIndex = (int) (data >> 16) & 0xff;
                  GameCanvas.finsSheet.draw(graphics, SaveGame.spriteCol[finIndex] + 32, SaveGame.spriteRow[finIndex], 104, this.panelY + 15 + (39 - SaveGame.frameSizes[finIndex] >> 1) + 7, 32, SaveGame.frameSizes[finIndex]);
                  GameCanvas.fishSheet.draw(graphics, SaveGame.frameX[bodyIndex] + 50, SaveGame.frameY[2][bodyIndex], 95, this.panelY + 15 + SaveGame.frameOffsets[bodyIndex] + 4 + 7, 50, SaveGame.frameRows[2][bodyIndex]);
                  // The joined name is built once per selection; handleKey clears cachedImage on
                  // every key, so it gets rebuilt for a newly selected slot.
                  if (this.cachedImage == null) {
                     // In compact mode the two name parts are joined in reverse order.
                     if (ByteFont.compact) {
                        this.cachedImage = font.joinTexts((int) (data >> 32) & 0xff, (int) (data >> 24 & 0xffL), (byte) 5);
                     } else {
                        this.cachedImage = font.joinTexts((int) (data >> 24 & 0xffL), (int) (data >> 32) & 0xff, (byte) 5);
                     }
                  }

                  byte[][] nameLines = font.splitFrames(this.cachedImage, 216, 0);
                  font.drawFrames(graphics, nameLines, 120, textY + 3, 17, 0);
                  font.setStyle(1);
                  // The wrapped description is cached in thumbnails[0]; handleKey in states 3/49
                  // clears it on every key so the next selection wraps afresh.
                  if (this.thumbnails[0] == null) {
                     this.thumbnails[0] = font.wrapText((int) (data >> 40) & 0xfff, 190, 1);
                  }

                  font.drawFrames(graphics, this.thumbnails[0], 120, textY + nameLines.length * (font.fontHeight(0) + 0) + 2 - 0 + 0, 17, 0);
               } else {
                  GameCanvas.uiSprites.draw(graphics, 22, 80, 101, this.panelY + 22 - 1 - 0, 38, 52);
                  font.drawTextById(graphics, 292, 120, textY - 2 + (this.panelHeight >> 1), 3);
               }

               graphics.setColor(16701696);
               graphics.drawRect(slotX - 3, barY + 1, 25, SaveGame.glyphHeights[7] - 3);
            }

            if (unlocked == 0) {
               GameCanvas.uiSprites.draw(graphics, 60, 108, slotX, slotY, 20, 12);
            } else {
               GameCanvas.uiSprites.draw(graphics, 60, 120, slotX, slotY, 20, 12);
            }

            slotX += 31;
         }
         break;
      }
      case 30:
         graphics.drawImage(GameCanvas.logoImage, 0, 0, 20);
         break;
      case 31:
         if (this.needsRepaint) {
            graphics.drawImage(GameCanvas.splashImage, 0, 0, 20);
         }
         break;
      case 35:
         graphics.drawImage(GameCanvas.isolationImage, 120, this.headerY, 17);
         break;
      default:
         break;
      }

      // Paged text is not drawn over the slot panel states, even though they reuse thumbnails[0]
      // as a cache.
      if (this.thumbnails[0] != null && this.state != 3 && this.state != 49) {
         font.setStyle(this.listHeight);
         font.setAlign(this.listAnchor);
         if (this.pageIndex > 0) {
            GameCanvas.uiSprites.draw(graphics, 125, 101, 116, this.upArrowY, 9, 7);
         }

         font.drawFrames(graphics, this.thumbnails[this.pageIndex], this.listX, this.listY, this.listWidth, this.listStyle);
         if (this.pageIndex < this.pageCount - 1) {
            GameCanvas.uiSprites.draw(graphics, 125, 94, 116, this.downArrowY, 9, 7);
         }
      }

      if (listReady && this.state != 3 && this.state != 49) {
         drawList(graphics);
      }

      // Cleared after every paint, so the back buffer is copied again only when something sets the
      // flag.
      this.needsRepaint = false;
   }

   protected void handleKey(int keyCode) {
      this.needsRepaint = true;
      this.cachedImage = null;
      GameCanvas host = this.host;
      ByteFont font = ObrFT.app.font;
      int action = GameCanvas.lastGameAction;
      // Soft key codes 21 and 22 are turned into -21 and -22 so the cases below can test one form;
      // -21 acts as select and -22 as back.
      if (keyCode == 21 || keyCode == 22) {
         keyCode *= -1;
      }

      int selection = moveSelection(action);
      // Saved before the switch so that the checkbox states 20/21/45/46 can return to the list
      // that sent them there.
      this.previousState = this.state;
      if (this.pageCount > 1) {
         if (action == 1 && this.pageIndex > 0) {
            this.pageIndex--;
         } else if (action == 6 && this.pageIndex < this.pageCount - 1) {
            this.pageIndex++;
         }
      }

      switch (this.state) {
      case 1:
         if (keyCode == -21) {
            SaveGame.writeSlot(0, 3);
            SaveGame.resetSlots();
            SaveGame.saveGame();
            this.setState(35);
            break;
         }

         if (keyCode == -22) {
            this.enterState(32, this.savedSelection(0));
         }
         break;
      case 2:
         if (keyCode != -21 && action != 8) {
            if (keyCode == -22) {
               this.enterState(32, this.savedSelection(0));
            }
            break;
         }

         // In the settings list only entries that carry a checkbox are counted in visibleCount;
         // the selection is stored only past those entries, so a toggle returns to the same list
         // while a sub-menu entry can be restored on return.
         if (selection > visibleCount - 1) {
            this.storeSelection(1, selection);
         }

         // The settings entries map straight to states 20 and up, so their order in enterState
         // case 2 has to match states 20 to 23.
         this.setState(20 + selection);
         break;
      case 3:
      case 49:
         this.thumbnails[0] = null;
         if (keyCode == -22) {
            selectedIndex = 0;
            if (this.state == 3) {
               this.enterState(32, this.savedSelection(0));
            } else {
               this.setState(41);
            }

            GameCanvas.panelImage = null;
            System.gc();
            break;
         }

         if (action == 2 && selectedIndex > 0) {
            selectedIndex--;
            break;
         }

         if (action == 5 && selectedIndex < 6) {
            selectedIndex++;
         }
         break;
      case 4:
         if (keyCode == -22) {
            this.enterState(32, this.savedSelection(0));
         }
         break;
      case 5:
         if (keyCode == -22) {
            this.enterState(32, this.savedSelection(0));
         }
         break;
      case 6:
         if (keyCode == -22) {
            this.enterState(32, this.savedSelection(0));
         }
         break;
      case 8:
         if (keyCode != -21 && action != 8) {
            if (keyCode == -22) {
               this.enterState(32, this.savedSelection(0));
            }
            break;
         }

         this.setState(11);
         break;
      case 22:
         if (keyCode != -21 && action != 8 && keyCode != -22) {
            break;
         }

         if (keyCode != -22) {
            SaveGame.writeSlot(19 + selection, 1);
            // Choosing slot 22 while out of intro mode also moves the game screen to its screen 27
            // right away.
            if (19 + selection == 22 && !GameScreen.introMode) {
               host.gameScreen.screen = 27;
            }
         }

         if (this.state == 22) {
            this.enterState(2, this.savedSelection(1));
         }
         break;
      case 23: {
         listReady = true;
         if (action != 1 && action != 6) {
            if (keyCode != -21 && action != 8 && keyCode != -22) {
               break;
            }

            if (keyCode != -22) {
               SaveGame.writeSlot(selection, 0);
               font.select(selection);
            }

            this.enterState(2, this.savedSelection(1));
            break;
         }

         // Moving through the language list previews the highlighted language's texts without
         // committing it; only select writes slot 0.
         this.backgroundImage = font.languageText(selection, 3);
         this.titleImage = font.languageText(selection, 0);
         this.footerImage = font.languageText(selection, 2);
         int top = scrollStart;
         // Centers the prompt text vertically between the top of the list and the header height;
         // for example, with top 100 and header 20 it gives y = 100 - 40 = 60.
         this.setLayout(300, font.languageText(selection, 4), 120, top - (top - SaveGame.glyphHeights[6] >> 1), 192, 3, 0, 0, 0);
         break;
      }
      case 31:
         this.pressStartTime = -1L;
         GameCanvas.splashImage = null;
         System.gc();
         this.setState(32);
         break;
      case 32:
         if (keyCode != -21 && action != 8) {
            if (keyCode == -22) {
               this.storeSelection(0, selection);
               this.setState(8);
            }
            break;
         }

         this.storeSelection(0, selection);
         // the menu may hide its first and "more games" entries
         if (SaveGame.readSlot(3) == 0) {
            selection++;
         }

         // After the shift, index 7 is the "more games" state; when that entry is hidden, the
         // index moves on to 8 so the last entry still reaches the exit state.
         if (selection == 7 && !SaveGame.hasMoreGames) {
            selection++;
         }

         // Menu positions, after the shifts above, map directly onto states 0 to 8.
         this.setState(0 + selection);
         break;
      case 33:
         if (keyCode != -21 && action != 8) {
            if (keyCode == -22) {
               // Back on the first language prompt saves -1 as the language, so the prompt comes
               // up again at the next start, and then the app exits.
               SaveGame.writeSlot(-1, 0);
               ObrFT.app.exit();
               break;
            }

            if (action != 1 && action != 6) {
               break;
            }

            this.backgroundImage = font.languageText(selection, 3);
            this.titleImage = font.languageText(selection, 0);
            this.footerImage = font.languageText(selection, 1);
            int top = scrollStart;
            this.setLayout(300, font.languageText(selection, 4), 120, top - (top - SaveGame.glyphHeights[6] >> 1), 192, 3, 0, 0, 0);
            break;
         }

         SaveGame.writeSlot(selection, 0);
         font.select(selection);
         this.setState(34);
         break;
      case 34:
         if (keyCode != -21 && action != 8 && keyCode != -22) {
            break;
         }

         // Both answers go on to the splash state; only the select key turns the timeline channel
         // on and sets isLoaded, while back leaves it false.
         this.setState(31);
         SaveGame.isLoaded = false;
         if (keyCode != -21 && action != 8) {
            break;
         }

         SaveGame.isLoaded = true;
         host.timeline.setEnabled(3, true);
         break;
      case 35:
         if (keyCode != -21 && action != 8) {
            break;
         }

         this.setState(36);
         break;
      case 36:
         if (keyCode != -21 && keyCode != -22) {
            break;
         }

         SaveGame.writeSlot(1, 3);
         GameCanvas.gameState = 0;
         host.timeline.setEnabled(true);
         // Selecting keeps introMode on, and back turns it off; this decides whether the pause
         // options list shows its fourth entry.
         GameScreen.introMode = keyCode == -21;
         break;
      case 40:
         if (keyCode != -21 && action != 8) {
            if (keyCode == -22) {
               this.setState(41);
            }
            break;
         }

         this.storeSelection(0, selection);
         this.setState(41 + selection);
         break;
      case 42:
         if (keyCode != -21 && action != 8) {
            if (keyCode == -22) {
               this.enterState(40, this.savedSelection(0));
            }
            break;
         }

         this.storeSelection(1, selection);
         this.enterState(45 + selection, 0);
         break;
      case 43:
         if (keyCode == -22) {
            this.enterState(40, this.savedSelection(0));
         }
         break;
      case 44:
         if (keyCode != -21 && action != 8) {
            if (keyCode == -22) {
               this.enterState(40, this.savedSelection(0));
            }
            break;
         }

         host.gameScreen.setExiting(false);
         host.hudScreen.setExiting(false);
         this.fromMenu = false;
         host.timeline.setEnabled(true);
         host.timeline.setEnabled(3, true);
         this.setState(32);
         break;
      case 47:
         if (keyCode != -21 && action != 8 && keyCode != -22) {
            break;
         }

         // The slot-4 choice is written only when it actually changes.
         if (keyCode != -22 && SaveGame.readSlot(4) != 0 + selection) {
            SaveGame.writeSlot(0 + selection, 4);
         }

         this.enterState(42, this.savedSelection(1));
         break;
      case 48:
         if (keyCode != -21 && action != 8 && keyCode != -22) {
            break;
         }

         if (keyCode != -22) {
            SaveGame.writeSlot(19 + selection, 1);
            if (19 + selection == 22) {
               host.gameScreen.screen = 27;
            }
         }

         this.enterState(42, this.savedSelection(1));
         break;
      default:
         break;
      }
   }

   private void setState(int newState) {
      this.enterState(newState, 0);
   }

   private void enterState(int newState, int selection) {
      this.backgroundImage = null;
      this.titleImage = null;
      this.footerImage = null;
      // Only page 0 is cleared here, which is enough for paint, because paint draws the text pages
      // only while thumbnails[0] is non-null.
      this.thumbnails[0] = null;
      // pageCount drops to 0 so the page keys in handleKey do nothing until setLayout runs again
      // for the new state.
      this.pageCount = 0;
      this.pageIndex = 0;
      this.needsRepaint = true;
      ByteFont font = ObrFT.app.font;
      this.state = newState;
      switch (this.state) {
      case 0:
         this.backgroundImage = font.text(156);
         this.titleImage = font.text(50);
         this.footerImage = font.text(9);
         GameCanvas.gameState = 2;
         break;
      case 1:
         listReady = false;
         if (SaveGame.readSlot(3) == 1) {
            this.setLayout(300, font.text(10), 120, 150, 192, 3, 0, 0, 0);
            this.backgroundImage = font.text(2);
            this.titleImage = font.text(47);
            this.footerImage = font.text(46);
            break;
         }

         this.setState(35);
         break;
      case 2: {
         int languageCount = font.languages().length;
         byte[][] items;
         if (languageCount > 1 && this.state == 2) {
            items = new byte[][]{font.concat(new byte[]{1, SaveGame.readSlot(2) == 1 ? (byte) 2 : (byte) 3}, font.text(242)),
                  font.concat(new byte[]{1, SaveGame.isLoaded ? (byte) 2 : (byte) 3}, font.text(13)),
                  font.join(font.text(15), font.text(SaveGame.readSlot(1)), (byte) 5),
                  font.concat(font.text(-1), font.languageText(SaveGame.readSlot(0), 5))};
         } else {
            items = new byte[][]{font.concat(new byte[]{1, SaveGame.readSlot(2) == 1 ? (byte) 2 : (byte) 3}, font.text(242)),
                  font.concat(new byte[]{1, SaveGame.isLoaded ? (byte) 2 : (byte) 3}, font.text(13)),
                  font.join(font.text(15), font.text(SaveGame.readSlot(1)), (byte) 5)};
         }

         this.titleImage = font.text(45);
         this.backgroundImage = font.text(3);
         this.footerImage = font.text(40);
         initList(items, 2, selection, 120, 150, 0, 0, 3, 5);
         break;
      }
      case 3:
      case 49: {
         GameCanvas.loadResources(6);
         int maxNameLines = 0;
         int maxInfoLines = 0;

         // size the info panel to fit the largest entry
         for (int slot = 0; slot < 7; slot++) {
            long data = SaveGame.slotData[slot];
            // This uses the non-compact order to measure; cachedImage is cleared below so paint
            // builds it again in the right order.
            this.cachedImage = font.joinTexts((int) (data >> 24 & 0xffL), (int) (data >> 32) & 0xff, (byte) 5);
            byte[][] nameLines = font.splitFrames(this.cachedImage, 216, 0);
            byte[][] infoLines = font.wrapText((int) (data >> 40) & 0xfff, 190, 1);
            int nameCount = nameLines.length;
            int infoCount = infoLines.length;
            if (nameCount >= maxNameLines && infoCount >= maxInfoLines) {
               maxNameLines = nameCount;
               maxInfoLines = infoCount;
            }
         }

         this.panelHeight = maxNameLines * (font.fontHeight(0) + 0) - 0 + maxInfoLines * (font.fontHeight(1) + 0) + 4 - 0;
         // Centers the panel image plus the text box between the header and the selector bar,
         // measured from the header bottom.
         this.panelY = (300 - SaveGame.rowHeights[5] - SaveGame.glyphHeights[7] - SaveGame.glyphHeights[6] >> 1) - (GameCanvas.panelImage.getHeight() + this.panelHeight - 6 >> 1) + SaveGame.glyphHeights[6];
         this.thumbnails[0] = null;
         this.cachedImage = null;
         this.backgroundImage = font.text(4);
         this.footerImage = font.text(40);
         if (this.state == 49) {
            this.footerImage = font.text(46);
         }
         break;
      }
      case 4:
         initList(new byte[][]{font.text(264), ByteFont.encode(String.valueOf(SaveGame.slotValues[0])), font.text(265), ByteFont.encode(String.valueOf(SaveGame.slotValues[1])),
               font.text(266), ByteFont.encode(String.valueOf(SaveGame.slotValues[2])), font.text(267), ByteFont.encode(String.valueOf(SaveGame.slotValues[3])), font.text(268),
               ByteFont.encode(String.valueOf(SaveGame.slotValues[4])), font.text(269), ByteFont.encode(String.valueOf(SaveGame.slotValues[5])), font.text(270),
               ByteFont.encode(String.valueOf(SaveGame.slotValues[6])), font.text(271), ByteFont.encode(String.valueOf(SaveGame.startTime == 0L ? 0L : SaveGame.elapsedSeconds() / 3600L)),
               font.text(272), ByteFont.encode(String.valueOf(SaveGame.slotValues[8])), font.text(273), ByteFont.encode(String.valueOf(SaveGame.slotValues[9])), font.text(274),
               ByteFont.encode(String.valueOf(SaveGame.slotValues[10])), font.text(275), ByteFont.encode(String.valueOf(SaveGame.slotValues[11])), font.text(276),
               ByteFont.encode(String.valueOf(SaveGame.slotValues[12]))}, 4, 0, 120, 150, 0, 0, 0, 5);
         this.backgroundImage = font.text(5);
         this.footerImage = font.text(40);
         break;
      case 5:
         initList(new byte[][]{font.text(277), font.text(278), font.text(279), font.text(280), font.text(281), font.text(282)}, 3, 0, 120, 60, 2, 1, 3, 5);
         this.backgroundImage = font.text(6);
         this.footerImage = font.text(40);
         break;
      case 6:
         this.setLayout(300, font.concat(font.concat(font.text(32), ByteFont.encode(((MIDlet) ObrFT.app).getAppProperty("MIDlet-Version"))), font.text(33)), 120,
               150, 192, 3, 0, 0, 0);
         listReady = false;
         this.backgroundImage = font.text(7);
         this.footerImage = font.text(40);
         break;
      case 7:
         try {
            this.backgroundImage = font.text(156);
            this.titleImage = font.text(50);
            this.footerImage = font.text(9);
            // The state is switched back to the main menu before the platform request, so the
            // screen stays on the menu when the request fails, throws, or returns false.
            this.state = 32;
            ObrFT app = ObrFT.app;
            // platformRequest returning true means the app has to close before the request can be
            // served, so the MIDlet exits in that case.
            if (((MIDlet) app).platformRequest(((MIDlet) app).getAppProperty("More-Games"))) {
               app.exit();
            }
            break;
         } catch (Exception ex) {
            break;
         }
      case 8:
      case 44:
         this.setLayout(300, font.text(28), 120, 150, 192, 3, 0, 0, 0);
         listReady = false;
         this.titleImage = font.text(42);
         this.footerImage = font.text(43);
         this.backgroundImage = font.text(9);
         break;
      case 11:
         GameCanvas.gameState = 12;
         break;
      case 20:
      case 45:
         // The saved value at slot 2 flips between 1 and 0, and setFlag then shows 1 as a ticked
         // box (2) and anything else as unticked (3).
         if (SaveGame.readSlot(2) == 1) {
            SaveGame.writeSlot(0, 2);
         } else {
            SaveGame.writeSlot(1, 2);
         }

         setFlag(SaveGame.readSlot(2));
         this.titleImage = font.text(45);
         this.backgroundImage = font.text(3);
         if (this.state == 20) {
            this.footerImage = font.text(40);
         } else {
            this.footerImage = font.text(46);
         }

         // Toggling a checkbox does not leave the list: the state goes back to the one saved in
         // handleKey, and only the flag byte of the selected entry changes.
         this.state = this.previousState;
         break;
      case 21:
      case 46:
         if (SaveGame.isLoaded) {
            SaveGame.isLoaded = false;
            this.host.timeline.setEnabled(false);
         } else {
            SaveGame.isLoaded = true;
            if (this.state == 21) {
               this.host.timeline.setEnabled(3, true);
            }
         }

         setSelectedFlag(SaveGame.isLoaded);
         this.titleImage = font.text(45);
         this.backgroundImage = font.text(3);
         if (this.state == 21) {
            this.footerImage = font.text(40);
         } else {
            this.footerImage = font.text(46);
         }

         // Same as the sound toggle: the flag is changed in place and the previous settings list
         // stays in view.
         this.state = this.previousState;
         break;
      case 22: {
         initList(new byte[][]{font.text(19), font.text(20), font.text(21), font.text(22)}, 0, SaveGame.readSlot(1) - 19, 120, 150, 0, 0, 3, 5);
         int top = scrollStart;
         this.setLayout(300, font.text(18), 120, top - (top - SaveGame.glyphHeights[6] >> 1), 240, 3, 0, 0, 0);
         this.backgroundImage = font.text(17);
         this.titleImage = font.text(50);
         this.footerImage = font.text(46);
         break;
      }
      case 23: {
         int language = SaveGame.readSlot(0);
         initList(font.languages(), 0, language, 120, 150, 0, 0, 3, 5);
         int top = scrollStart;
         this.setLayout(300, font.languageText(language, 4), 120, top - (top - SaveGame.glyphHeights[6] >> 1), 192, 3, 0, 0, 0);
         this.backgroundImage = font.languageText(language, 3);
         this.titleImage = font.languageText(language, 0);
         this.footerImage = font.languageText(language, 2);
         break;
      }
      case 30:
         this.pressStartTime = -1L;
         break;
      case 31:
         GameCanvas.loadResources(4);
         listReady = false;
         this.backgroundImage = font.text(156);
         this.titleImage = font.text(50);
         this.footerImage = font.text(9);
         break;
      case 32:
         if (this.previousState == 44) {
            this.drawBackground(GameCanvas.backBuffer.getGraphics());
         }

         this.buildMenu(selection);
         this.backgroundImage = font.text(156);
         this.titleImage = font.text(50);
         this.footerImage = font.text(9);
         break;
      case 33: {
         int saved = SaveGame.readSlot(0);
         int language = saved == -1 ? 0 : saved;
         initList(font.languages(), 0, language, 120, 150, 0, 0, 3, 5);
         int top = scrollStart;
         this.setLayout(300, font.languageText(language, 4), 120, top - (top - SaveGame.glyphHeights[6] >> 1), 192, 3, 0, 0, 0);
         this.backgroundImage = font.languageText(language, 3);
         this.titleImage = font.languageText(language, 0);
         this.footerImage = font.languageText(language, 1);
         break;
      }
      case 34:
         this.setLayout(300, font.text(0), 120, 150, 192, 17, 0, 0, 0);
         listReady = false;
         this.backgroundImage = font.text(13);
         this.titleImage = font.text(42);
         this.footerImage = font.text(43);
         break;
      case 35: {
         GameCanvas.loadResources(5);
         int textHeight = 225 - SaveGame.glyphHeights[6] - 47 - 3;
         this.setLayout(textHeight, font.text(37), 120, 173, 213, 17, -2, 1, 0);
         // Needs thumbnails[0] from the setLayout just above; the block height is the 47 px image
         // plus the first page's lines.
         int blockHeight = 47 + this.thumbnails[0].length * (font.lineHeight() - 2);
         // Centers the block under the header within the 225 px area; for example, with header 20
         // and block 100 the margin is (225-20-100)>>1 = 52.
         int topMargin = 225 - SaveGame.glyphHeights[6] - blockHeight >> 1;
         this.headerY = SaveGame.glyphHeights[6] + topMargin;
         this.listY = this.headerY + 47 + font.lineHeight() + 0;
         this.upArrowY = this.headerY + 47 + 5;
         this.downArrowY = this.upArrowY + textHeight + 5;
         this.backgroundImage = font.text(283);
         this.titleImage = font.text(44);
         // The play-time clock starts when the intro screen is shown; the statistics page shows 0
         // hours until this is set.
         SaveGame.startTime = System.currentTimeMillis();
         break;
      }
      case 36:
         GameCanvas.isolationImage = null;
         System.gc();
         this.setLayout(300, font.text(34), 120, 150, 187, 3, 0, 0, 0);
         this.backgroundImage = font.text(284);
         this.titleImage = font.text(42);
         this.footerImage = font.text(43);
         // Passing -1 clears the stored selection, so the next menu entry starts from its default
         // position.
         this.storeSelection(-1, 0);
         break;
      case 40:
         this.fromMenu = true;
         SaveGame.saveGame();
         initList(new byte[][]{font.text(30), font.text(3), font.text(6), font.text(31)}, 1, selection, 120, 150, 0, 0, 3, 5);
         this.titleImage = font.text(50);
         this.footerImage = font.text(46);
         this.backgroundImage = font.text(40);
         break;
      case 41:
         listReady = false;
         this.needsRepaint = false;
         this.titleImage = null;
         this.footerImage = null;
         this.backgroundImage = font.text(40);
         this.storeSelection(-1, 0);
         GameCanvas.gameState = 8;
         break;
      case 42:
         if (GameScreen.introMode) {
            initList(new byte[][]{font.concat(new byte[]{1, SaveGame.readSlot(2) == 1 ? (byte) 2 : (byte) 3}, font.text(242)),
                  font.concat(new byte[]{1, SaveGame.isLoaded ? (byte) 2 : (byte) 3}, font.text(13)),
                  font.join(font.text(14), font.text(SaveGame.readSlot(4) + 24), (byte) 5)}, 2, selection, 120, 150, 0, 0, 3, 5);
         } else {
            initList(new byte[][]{font.concat(new byte[]{1, SaveGame.readSlot(2) == 1 ? (byte) 2 : (byte) 3}, font.text(242)),
                  font.concat(new byte[]{1, SaveGame.isLoaded ? (byte) 2 : (byte) 3}, font.text(13)),
                  font.join(font.text(14), font.text(SaveGame.readSlot(4) + 24), (byte) 5), font.join(font.text(15), font.text(SaveGame.readSlot(1)), (byte) 5)}, 2, selection,
                  120, 150, 0, 0, 3, 5);
         }

         this.titleImage = font.text(45);
         this.footerImage = font.text(46);
         this.backgroundImage = font.text(3);
         break;
      case 43:
         initList(new byte[][]{font.text(277), font.text(278), font.text(279), font.text(280), font.text(281), font.text(282)}, 3, 0, 120, 60, 2, 1, 3, 5);
         this.footerImage = font.text(46);
         this.backgroundImage = font.text(6);
         break;
      case 47: {
         initList(new byte[][]{font.text(24), font.text(25), font.text(26)}, 0, SaveGame.readSlot(4), 120, 150, 0, 0, 3, 5);
         int top = scrollStart;
         this.setLayout(300, font.text(23), 120, top - (top - SaveGame.glyphHeights[6] >> 1), 240, 3, 0, 0, 0);
         this.titleImage = font.text(50);
         this.footerImage = font.text(46);
         this.backgroundImage = font.text(296);
         break;
      }
      case 48: {
         initList(new byte[][]{font.text(19), font.text(20), font.text(21), font.text(22)}, 0, SaveGame.readSlot(1) - 19, 120, 150, 0, 0, 3, 5);
         int top = scrollStart;
         this.setLayout(300, font.text(18), 120, top - (top - SaveGame.glyphHeights[6] >> 1), 240, 3, 0, 0, 0);
         this.backgroundImage = font.text(17);
         this.titleImage = font.text(50);
         this.footerImage = font.text(46);
         break;
      }
      default:
         break;
      }
   }

   private void buildMenu(int selection) {
      ByteFont font = ObrFT.app.font;
      int count = 0;
      // Fixed scratch space for the at most 9 menu entries, which is then copied into an array of
      // exact size.
      byte[][] buffer = new byte[20][];
      // The first entry and the "more games" entry are optional; handleKey state 32 shifts the
      // index to match whichever are missing.
      if (SaveGame.readSlot(3) == 1) {
         buffer[count++] = font.text(1);
      }

      buffer[count++] = font.text(2);
      buffer[count++] = font.text(3);
      buffer[count++] = font.text(4);
      buffer[count++] = font.text(5);
      buffer[count++] = font.text(6);
      buffer[count++] = font.text(7);
      if (SaveGame.hasMoreGames) {
         buffer[count++] = font.text(8);
      }

      buffer[count++] = font.text(9);
      byte[][] items = new byte[count][];

      for (int index = 0; index < items.length; index++) {
         items[index] = buffer[index];
      }

      initList(items, 1, selection, 120, 150, 0, 0, 3, 5);
   }

   protected void onEnter(int newState) {
      if (newState == 40) {
         this.fromMenu = true;
      }

      if (!this.fromMenu && GameCanvas.gameState != 9 && !GameCanvas.busy) {
         this.host.timeline.setEnabled(3, true);
      }

      // When the screen is already shown, this call only hides it; the options list is rebuilt
      // just for state 2 so its checkbox labels follow current values.
      if (this.isShown()) {
         this.setVisible(false);
         if (newState == 2) {
            this.enterState(newState, selectedEntry);
         }
         return;
      }

      // The logo state loads only its own resource set; every other state loads set 0 and draws
      // the background into the back buffer first.
      if (newState == 30) {
         GameCanvas.loadResources(3);
      } else {
         GameCanvas.loadResources(0);
         this.drawBackground(GameCanvas.backBuffer.getGraphics());
      }

      this.enterState(newState, this.savedSelection(0));
   }

   protected void releaseResources() {
      GameCanvas.logoImage = null;
      GameCanvas.splashImage = null;
      System.gc();
   }

   public void drawBackground(Graphics graphics) {
      SpriteSheet sprites = GameCanvas.uiSprites;
      int groundY;
      if (this.fromMenu) {
         graphics.setColor(2723316);
         graphics.fillRect(0, 0, 240, 300);
         int layerY = 278 - SaveGame.rowHeights[2] - SaveGame.rowHeights[4];
         int overlap = SaveGame.glyphHeights[1] > layerY ? SaveGame.glyphHeights[1] - layerY : 0;
         // When the shallow top layer would reach above the header (glyphHeights[1]), the part
         // that overlaps is cut off by moving both the source y and the destination y down.
         GameCanvas.drawTiled(graphics, sprites, SaveGame.spriteSheetIds[4], SaveGame.spriteY[4] + overlap, 0, layerY + overlap, 240, SaveGame.rowHeights[4] - overlap, SaveGame.spriteFrame[4], SaveGame.rowHeights[4] - overlap, SaveGame.spriteFrame[4]);
         int middleY = 278 - SaveGame.rowHeights[2] - SaveGame.rowHeights[3];
         graphics.setColor(1125937);
         groundY = middleY + SaveGame.rowHeights[3];
      } else {
         graphics.setColor(2657524);
         graphics.fillRect(0, 0, 240, 300);
         int layerY = 278 - SaveGame.rowHeights[2] - SaveGame.rowHeights[0];
         int overlap = SaveGame.glyphHeights[1] > layerY ? SaveGame.glyphHeights[1] - layerY : 0;
         GameCanvas.drawTiled(graphics, sprites, SaveGame.spriteSheetIds[0], SaveGame.spriteY[0] + overlap, 0, layerY + overlap, 240, SaveGame.rowHeights[0] - overlap, SaveGame.spriteFrame[0], SaveGame.rowHeights[0] - overlap, SaveGame.spriteFrame[0]);
         int middleY = 278 - SaveGame.rowHeights[2] - SaveGame.rowHeights[1];
         GameCanvas.drawTiled(graphics, sprites, SaveGame.spriteSheetIds[1], SaveGame.spriteY[1], 0, middleY, 240, SaveGame.rowHeights[1], SaveGame.spriteFrame[1], SaveGame.rowHeights[1], SaveGame.spriteFrame[1]);
         groundY = middleY + SaveGame.rowHeights[1];
      }

      GameCanvas.drawTiled(graphics, sprites, SaveGame.spriteSheetIds[2], SaveGame.spriteY[2], 0, groundY, 240, SaveGame.rowHeights[2], SaveGame.spriteFrame[2], SaveGame.rowHeights[2], SaveGame.spriteFrame[2]);
   }

   protected void drawFrame(Graphics graphics, byte[] title, byte[] leftLabel, byte[] rightLabel) {
      SpriteSheet sprites = GameCanvas.uiSprites;
      GameCanvas.drawPanel(graphics, sprites, 0, 0, 240, 0, 0, null);
      GameCanvas.drawPanel(graphics, sprites, 15, 0, 210, 0, 6, null);
      // The title panel is inset by 15 plus the cap width on each side, so its width is 240 minus
      // twice that inset.
      GameCanvas.drawPanel(graphics, sprites, 15 + SaveGame.glyphWidths[6], 1, 240 - (15 + SaveGame.glyphWidths[6] << 1), 0, 1, title);
      int barY = 300 - SaveGame.glyphHeights[2];
      GameCanvas.drawTiled(graphics, sprites, SaveGame.spriteSheetIds[5], SaveGame.spriteY[5], 0, barY, 240, SaveGame.rowHeights[5], SaveGame.spriteFrame[5], SaveGame.rowHeights[5], SaveGame.spriteFrame[5]);
      if (leftLabel != null) {
         GameCanvas.drawPanelText(graphics, sprites, 0, (short) (300 - SaveGame.glyphHeights[2]), 54, 0, 2, leftLabel, -4, 1);
      }

      if (rightLabel != null) {
         GameCanvas.drawPanelText(graphics, sprites, 186, (short) (300 - SaveGame.glyphHeights[3]), 54, 0, 3, rightLabel, 4, 1);
      }
   }

   protected void drawPanel(Graphics graphics) {
      int height = this.panelHeight;
      int top = this.panelY;
      graphics.drawImage(GameCanvas.panelImage, 76, top, 20);
      graphics.setColor(8936131);
      graphics.fillRect(12, top + 88 - 6, 216, height);
      graphics.setColor(0);
      graphics.fillRect(13, top + 88 - 6 + 1, 214, height - 2);
      graphics.setColor(3941726);
      graphics.fillRect(14, top + 88 - 6 + 2, 212, height - 4);
      GameCanvas.drawPanel(graphics, GameCanvas.uiSprites, 0, 300 - SaveGame.rowHeights[5] - SaveGame.glyphHeights[7], 240, 0, 7, null);
      // drawPanel also sets the footer labels, so calling it from paint keeps the texts of states
      // 3 and 49 in line with the current state.
      listReady = false;
      ByteFont font = ObrFT.app.font;
      this.backgroundImage = font.text(4);
      if (this.state == 3) {
         this.footerImage = font.text(40);
      } else {
         this.footerImage = font.text(46);
      }
   }

   protected void notifyEvent(int event) {
   }

   public void setVisible(boolean visible) {
      super.setVisible(visible);
      if (!visible) {
         // Being hidden forces a back-buffer copy on the next paint, so whatever covered the
         // screen is erased.
         this.needsRepaint = true;
      }
   }

   protected int getState() {
      return this.state;
   }

   /**
    * Parameters do not map by name: "anchor" becomes listWidth (the draw anchor), "style" becomes
    * listHeight, "align" becomes listAnchor and "spacing" becomes listStyle; paint passes them
    * back to drawFrames and setStyle/setAlign in that order.
    */
   private void setLayout(int maxHeight, byte[] text, int x, int y, int width, int anchor, int spacing, int style, int align) {
      this.listX = x;
      this.listY = y;
      this.listWidth = anchor;
      this.listHeight = style;
      this.listAnchor = align;
      this.listStyle = spacing;
      // Replaces the whole thumbnails array with one byte[][] per page, so thumbnails[0]
      // afterwards is the first page, and pageCount follows the page count returned by
      // layoutPages.
      this.thumbnails = ObrFT.app.font.layoutPages(width, maxHeight, text, style, spacing);
      this.pageCount = this.thumbnails.length;
   }

   private static byte[][] entries = null;
   private static int layoutType;
   private static int itemY;
   public static int selectedEntry = 1;
   protected static boolean firstDrawPending = true;
   private static int entryHeight;
   private static int entryX;
   private static ByteFont listRenderer = ObrFT.app.font;
   static int scrollStart;
   public static boolean listReady = false;
   private static int textAnchor;
   private static int anchorY;
   static byte[][][] pageImages = null;
   public static int visibleCount = 0;
   private static int textStyle = 0;
   private static int listMode = 0;
   private static int itemSpacing = 3;
   private static int visiblePerPage = 5;

   /**
    * All list state is static and shared; each call replaces the previous list, and visibleCount
    * is counted again by computeMaxWidth.
    */
   public static void initList(byte[][] items, int type, int selection, int centerX, int centerY, int style, int align, int spacing, int maxVisible) {
      visibleCount = 0;
      entries = items;
      layoutType = type;
      textAnchor = centerX;
      anchorY = centerY;
      itemSpacing = spacing;
      int count = items.length;
      // visiblePerPage is clamped to the number of items, so short lists are centered using their
      // real height.
      if (count < maxVisible) {
         visiblePerPage = count;
      } else {
         visiblePerPage = maxVisible;
      }

      textStyle = style;
      listMode = align;
      listRenderer.setStyle(style);
      listRenderer.setAlign(align);
      // Needs anchorY, itemSpacing and visiblePerPage to be set already, so it has to stay after
      // them.
      resetScroll(count);
      selectedEntry = selection;
      switch (layoutType) {
      case 0:
         entryHeight = computeMaxWidth(count) + 26;
         entryX = centerX - (entryHeight >> 1);
         break;
      case 1:
         entryHeight = computeMaxWidth(count) + 16;
         entryX = centerX - (entryHeight >> 1);
         break;
      case 2:
         entryHeight = computeMaxWidth(count) + 16;
         // Checkbox lists leave 8 px of gap plus a 16 px box to the right when centering; for
         // example, width 100 gives entryHeight 116 and entryX = 120 - 70 = 50.
         entryX = centerX - (entryHeight + 8 + 16 >> 1);
         break;
      case 3:
         listRenderer.setStyle(1);
         listRenderer.setAlign(0);
         pageImages = new byte[count][][];

         for (int index = 0; index < count; index++) {
            pageImages[index] = listRenderer.splitFrames(entries[index], 216, listRenderer.currentStyle());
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

         int source = -1;
         int perPage = visiblePerPage << 1;
         pageImages = new byte[pages][perPage][];

         for (int page = 0; page < pages; page++) {
            // source starts at -1 and is pre-incremented, so filling stops after the last item and
            // leaves the remaining slots null.
            for (int slot = 0; slot < perPage && source < count - 1; slot++) {
               pageImages[page][slot] = entries[++source];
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
      // Re-armed on each draw so the highlight is painted once, under the first visible entry that
      // matches the selection.
      firstDrawPending = true;
      int count = entries.length;
      listRenderer.setStyle(textStyle);
      listRenderer.setAlign(listMode);
      switch (layoutType) {
      case 0:
      case 1:
      case 2: {
         // Keeps the selection centered in the window and clamps at both ends; for example, with 9
         // entries, 5 visible and selection 8, first becomes 4.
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

         if (selectedEntry > 0) {
            GameCanvas.uiSprites.draw(graphics, 125, 101, 116, itemY - 6 - 1 + 0, 9, 7);
         }

         for (int index = first; index <= last; index++) {
            drawEntry(index, graphics);
            // itemY is advanced as a shared cursor and has to be reset to scrollStart after the
            // loop, or the next frame would start lower.
            itemY += listRenderer.lineHeight() + itemSpacing;
         }

         if (selectedEntry < count - 1) {
            GameCanvas.uiSprites.draw(graphics, 125, 94, 116, itemY + 6 - 0, 9, 7);
         }

         itemY = scrollStart;
         break;
      }
      case 3:
         listRenderer.drawFrames(graphics, pageImages[selectedEntry], 18, anchorY + 12, 20, 0);
         listRenderer.drawText(graphics, ByteFont.encode(Integer.toString(selectedEntry + 1)), 231, 227, 20);
         if (selectedEntry > 0) {
            GameCanvas.uiSprites.draw(graphics, 125, 101, 116, 47, 9, 7);
         }

         if (selectedEntry < count - 1) {
            GameCanvas.uiSprites.draw(graphics, 125, 94, 116, 227, 9, 7);
         }
         break;
      case 4: {
         int done = 0;
         listRenderer.setStyle(1);
         listRenderer.setAlign(0);
         // The page number is drawn only when there is more than one page.
         if (count >> 1 > visiblePerPage) {
            listRenderer.drawText(graphics, ByteFont.encode(Integer.toString(selectedEntry + 1)), 231, 227, 20);
         }

         listRenderer.setStyle(textStyle);
         listRenderer.setAlign(listMode);
         int perPage = visiblePerPage << 1;

         // Two slots are used per row; the inner ++slot consumes the value, and the first null
         // label ends the page.
         for (int slot = 0; slot < perPage && done == 0; slot++) {
            byte[] label = pageImages[selectedEntry][slot];
            if (label == null) {
               done = 1;
            } else {
               listRenderer.drawText(graphics, label, 10, itemY, 20);
               listRenderer.drawText(graphics, pageImages[selectedEntry][++slot], 230, itemY, 24);
               itemY += listRenderer.lineHeight() + itemSpacing;
            }
         }

         if (selectedEntry > 0) {
            GameCanvas.uiSprites.draw(graphics, 125, 101, 116, 47 + itemSpacing + 5, 9, 7);
         }

         if (selectedEntry < pageImages.length - 1) {
            GameCanvas.uiSprites.draw(graphics, 125, 94, 116, 227, 9, 7);
         }

         itemY = scrollStart;
         break;
      }
      default:
         break;
      }
   }

   private static void drawEntry(int index, Graphics graphics) {
      if (firstDrawPending && selectedEntry == index) {
         GameCanvas.drawPanel(graphics, GameCanvas.uiSprites, entryX, itemY, entryHeight, 0, 8, null);
         firstDrawPending = false;
      }

      switch (layoutType) {
      case 0:
         listRenderer.drawText(graphics, entries[index], textAnchor, itemY + (SaveGame.glyphHeights[8] >> 1), 3);
         break;
      case 1:
         listRenderer.drawText(graphics, entries[index], entryX + 8, itemY + (SaveGame.glyphHeights[8] >> 1), 6);
         break;
      case 2:
         listRenderer.drawText(graphics, entries[index], entryX + 8, itemY + (SaveGame.glyphHeights[8] >> 1), 6);
         // entries starting with 1 carry a checkbox whose state is in the second byte
         if (entries[index][0] == 1) {
            int boxX = entryX + entryHeight + 8;
            int boxY = itemY + itemSpacing;
            GameCanvas.drawPanel(graphics, GameCanvas.uiSprites, boxX, boxY, 16, 0, 4, null);
            if (entries[index][1] == 2) {
               GameCanvas.uiSprites.draw(graphics, 115, 108, boxX + itemSpacing, boxY + 1, 20, 12);
            }
         }
         break;
      default:
         break;
      }
   }

   private static void resetScroll(int count) {
      itemY = anchorY - (visiblePerPage * listRenderer.lineHeight() + (visiblePerPage - 1) * itemSpacing >> 1);
      scrollStart = itemY;
   }

   protected static int moveSelection(int action) {
      // -1 means no list is active; callers that add it to a base state have to be sure a list is
      // shown.
      if (!listReady) {
         return -1;
      }

      if (action == 1 && selectedEntry > 0) {
         selectedEntry--;
      } else if (action == 6) {
         int count = entries.length;
         // Paged layouts move by page rather than by entry.
         if (layoutType == 4 || layoutType == 3) {
            count = pageImages.length;
         }

         if (selectedEntry < count - 1) {
            selectedEntry++;
         }
      }

      return selectedEntry;
   }

   private static int computeMaxWidth(int count) {
      int maxWidth = -1;

      // The byte counter limits this to 127 entries.
      for (byte index = 0; index < count; index++) {
         int width = listRenderer.textWidth(entries[index]);
         if (layoutType == 2 && entries[index][0] == 1) {
            visibleCount++;
         }

         if (width > maxWidth) {
            maxWidth = width;
         }
      }

      return maxWidth;
   }

   public static void setSelectedFlag(boolean on) {
      int flag = on ? 2 : 3;
      // Writes directly into the entry's bytes, where the second byte holds the checkbox state: 2
      // is ticked, 3 is unticked.
      entries[selectedEntry][1] = (byte) flag;
   }

   public static void setFlag(int value) {
      int flag = value == 1 ? 2 : 3;
      entries[selectedEntry][1] = (byte) flag;
   }
}
