import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 *includes intro, options, instructions, credits and about
 */
public final class PatriotsCanvas extends Canvas implements Runnable
{

  /**
   * Background, frame and icon strips drawn by the screens below; icons are cut from the strips
   * with a clip rectangle.
   */
  private Image menuBackground,introBackground,frameOverlay,equipmentImage;


  private String versionText;


  private Game midlet;

/////INTRO VARIABLES
  private static byte introPage = 0;

////OPTIONS VARIABLES
  private static boolean tipsEnabled = true;


 //define resource file properties
  Player musicPlayer,introPlayer,sfxPlayer,auxPlayer;//media vars


//define graphic vars
   private Image introImage,itemsImage,weaponsImage;
   /**
    * Ranges 0..13 and wraps at both ends; static, so the page is kept between visits until exit
    * resets it to 0.
    */
   private static byte instructionPage;      //which instruction page is being viewed

 static final int[] colours;

 byte controlState;
 /**
  * Flags indexed by key slot. Each screen clears a flag once it acts on it, so one press moves one
  * step instead of repeating every frame.
  */
 boolean []keys      = new boolean[15];                             //which keys are being pressed

//OPTIONS VARS
   private static byte returnScreen;                               //screen to go back to on exit
   /**
    * Selected options row, 0..3: difficulty, sound, enemy movement, tips.
    */
   private static byte optionsCursor;                              //tick mark for game  options
   private static boolean soundEnabled;                            //bool for sound onn/off
   /**
    * 0 = EASY, 1 = MEDIUM, 2 = HARD; the options screen keeps it in 0..2.
    */
   private static byte difficulty;

   /**
    * The options screen cycles it through 100 (FAST), 200 (MEDIUM) and 300 (SLOW).
    */
   private static int enemyMoveSpeed;
   private static Vector mapItems;
   //unit vars
   private static UnitDefinition[] itemDefinitions;

   /**
    * Horizontal anchor for text; labels are placed at fixed offsets left of it.
    */
   private static int centerX;
   private static int gameState;

   //intro screen
   private void drawIntroScreen(Graphics graphics)
    {

        // Called on every draw of the intro while sound is on, not only on entry.
        if(soundEnabled)  playSound(introPlayer);
        graphics.drawImage(introBackground, 0, 0, graphics.LEFT | graphics.TOP);
        graphics.drawImage(introImage, 3, 0, graphics.LEFT | graphics.TOP);
        graphics.drawImage(frameOverlay, 0, 0, graphics.LEFT | graphics.TOP);
        switch (introPage)
        {
          case 0:
               drawText("PATRIOTS 1776", 6*5, 3, graphics);
               drawText("THE YEAR IS 1776.", 1*5, 2*9, graphics);
               drawText("AFTER RATIFYING THE", 1*5, 3*9+1, graphics);
               drawText("DECLARATION OF ", 1*5, 4*9+2, graphics);
               drawText("INDEPENDENCE, A SUDDEN ", 1*5, 5*9+3, graphics);
               drawText("RISE IN PATRIOTISM  ", 1*5, 6*9+4, graphics);
               drawText("AMONG THE PEOPLE  ", 1*5, 7*9+5, graphics);
               drawText("FUELED THEIR DESIRE FOR", 1*5, 8*9+6, graphics);
               drawText("INDEPENDENCE.", 1*5, 9*9+7, graphics);
               drawText("HENCEFORTH MARKED THE", 1*5, 10*9+18, graphics);
               drawText("CLIMAX OF THE AMERICAN", 1*5, 11*9+19, graphics);
               drawText("REVOLUTIONARY WAR...", 1*5, 12*9+20, graphics);
            break;

          case 1:

               drawText("IN A SMALL DISTANT", 1*5, 8, graphics);
               drawText("TOWN, A GROUP OF 8 MEN ", 1*5, 1*9+1+8, graphics);
               drawText("WITH A STRONG SENSE OF ", 1*5, 2*9+2+8, graphics);
               drawText("PATRIOTISM JOINED THE ", 1*5, 3*9+3+8, graphics);
               drawText("SECRET SOCIETY KNOWN ", 1*5, 4*9+4+8, graphics);
               drawText("AS 'THE SONS OF LIBERTY' ", 1*5, 5*9+5+8, graphics);
               drawText("TO START THEIR STRUGGLE ", 1*5, 6*9+6+8, graphics);
               drawText("ON A ROAD THAT WILL ", 1*5, 7*9+7+8, graphics);
               drawText("LEAD THEM TO SAVOR THE ", 1*5, 8*9+8+8, graphics);
               drawText("SWEET AIR OF FREEDOM.", 1*5, 9*9+9+8, graphics);
               drawText("LET THE BATTLE BEGIN!!", 1*5, 11*9+12-1, graphics);
            break;

          default:
            break;
        }

         // Evaluated left to right, byte plus int first, then string join, so page 0 shows "1/2".
         drawText(introPage + 1 + "/2", 20, 152 + 18, graphics);
         drawText("PREVIOUS", 0, 152 , graphics);
         drawText("NEXT", 100, 152 , graphics);
         drawText("5-SKIP",centerX - 6, 152 , graphics);

         // Keys 10, 3 and 11 all turn to the next page.
         if ((keys[10] || keys[3]||keys[11]))
         {
              introPage++;

              //SET keys
              keys[10] = false;keys[3] = false;keys[11] = false;
              // Clearing the exit flags here stops the exit check below from firing in the same
              // frame as a page turn.
              keys[14]=false;  keys[4] = false;

              // Only two pages exist, so going past page 1 wraps to 0.
              switch (introPage)
              {
              case 2:
                introPage = 0;
                break;

              default:
                break;
              }


         }
         if (keys[9] || keys[1] || keys[8] )
         {
             // Keys 9, 1 and 8 all turn to the previous page.
             introPage--;
             //SET keys
            keys[9] = false; keys[1] = false;keys[8] = false;
            keys[14]=false;  keys[4] = false;

             // Stepping back from page 0 wraps to the last page, 1.
             if (introPage < 0){introPage=1;}
             	log("introPage:" + introPage);

         }


         //EXIT FROM CUTSCENE
         if (keys[4] || keys[14] )
         {
              //SET keys
             keys[4] = false; keys[14] = false;

             //TURN OFF SOUND
           if(soundEnabled){
            // Stopping is wrapped so a player error is only logged and the screen still exits.
            try{
                 stopSound(introPlayer);
            }catch(Exception ex){ log("Error stopping mission briefing sound for player pIntro:" + ex); }
            }
            //RESET PAGE
             introPage= 0;

             // The page is reset before leaving, so the next visit starts at page 0.
             gameState = 6;
          }

    }


   //options screen



    private void drawOptionsScreen(Graphics graphics)
    {

         //SET STROKE
          graphics.setStrokeStyle(graphics.SOLID);

          // No background image is drawn on this screen, only the frame.
          graphics.drawImage(frameOverlay, 0, 0, graphics.LEFT | graphics.TOP);

          //TICK MARK DISPLAY
          switch (optionsCursor)
          {

           // Rows are 23 px apart starting at y = 35, so row 2 marks y = 81.
           case 0:
                       drawText("---",centerX - 52, 35, graphics);
                       drawText("+++",  98, 35, graphics);
                   break;

           case 1:
                       drawText("---",centerX - 52, 1*23+35, graphics);
                       drawText("+++",  98, 1*23+35, graphics);
                   break;

           case 2:
                       drawText("---",centerX - 52, 2*23+35, graphics);
                       drawText("+++",  98, 2*23+35, graphics);
                   break;

           case 3:
                       drawText("---",centerX - 52, 3*23+35, graphics);
                       drawText("+++",  98, 3*23+35, graphics);
                   break;

           default:
                   break;
           }

            //DRAW VALUES
            switch (difficulty)
            {
             // Values outside 0..2 draw no label.
             case 0:
                  drawText("EASY",  centerX - 10, 35, graphics);

             break;
             case 1:
                  drawText("MEDIUM", centerX - 15, 35, graphics);
             break;

             case 2:
                  drawText("HARD",centerX - 10, 35, graphics);
             break;

             default:
             break;
            }
             //SOUND ON OFF
             if(soundEnabled)  drawText("ON", centerX - 6, 1*23+35, graphics);
             else    drawText("OFF", centerX - 10, 1*23+35, graphics);

             //ENEMY MOVE SPEED
             switch (enemyMoveSpeed)
             {
                // Only these three values draw a label; any other value leaves the row blank.
                case 100 :
                   drawText("FAST", centerX - 12, 2*23+35, graphics);
                break;
                case 200 :
                    drawText("MEDIUM", centerX - 17, 2*23+35, graphics);
                break;

                case 300 :
                    drawText("SLOW",  centerX - 12, 2*23+35, graphics);
                break;

                default:
                break;
             }
             //TIPS TOGGLE
             if(tipsEnabled)     drawText("ON",    centerX - 6, 3*23+35, graphics);
             else      drawText("OFF",   centerX - 10, 3*23+35, graphics);

             drawText("GAME OPTIONS", 5*7, 8, graphics);
             drawText("DIFFICULTY", 5*8, 1*18+8, graphics);
             drawText("SOUND", 5* 10, 49, graphics);
             drawText("ENEMY MOVEMENT", 5*5, 72, graphics);
             drawText("SWITCH GAME TIPS", 5*5+1, 95, graphics);
             drawText("5 - EXIT", centerX - 20, 150, graphics);

                 //USR INPUT CONTROLS
                 if (keys[9] )
                 { keys[9] = false;

                   // Key 9 steps the selected setting one way, key 10 the other; the two sound and
                   // tips cases act the same either way.
                   switch(optionsCursor)
                   {

                    case 0:
                           // Difficulty is locked while the options were opened from screen 52.
                           if (returnScreen != 52)
                           {
                           difficulty --;


                           // Wraps 0 to 2.
                           if (difficulty <= -1) difficulty = 2;

                            log("iLevel:"+difficulty);
                           }

                    break;

                    case 1:
                             //toggle sound on/off
                            if(soundEnabled)soundEnabled=false;
                            else soundEnabled=true;
                            log("bSound:" + soundEnabled);

                    break;

                    case 2:
                               // Key 9 raises the value, which is slower movement; 300 wraps to
                               // 100.
                               enemyMoveSpeed +=100;


                            if (enemyMoveSpeed > 300) enemyMoveSpeed = 100;

                            log("enemyMoveSpeed:" + enemyMoveSpeed);

                    break;

                    case 3:
                            //toggle tip options on and off
                             if(tipsEnabled)
                             {
                                tipsEnabled = false;

                             }else  tipsEnabled = true;

                             log("tips:" + tipsEnabled);

                    break;

                    default:
                    break;
                   }

                 }
                 if (keys[10])
                 {
                  keys[10] = false;
                   switch(optionsCursor)
                   {

                    case 0:
                            if (returnScreen != 52)
                            {
                            difficulty ++ ;
                            // Wraps 2 to 0.
                            difficulty %= 3;


                            log("iLevel:"+difficulty);
                            }

                    break;



                    case 1:
                              //toggle sound on/off
                            if(soundEnabled)soundEnabled=false;
                            else soundEnabled=true;
                            log("bSound:" + soundEnabled);

                    break;


                    case 2:
                    		// Key 10 lowers the value, which is faster movement; 100 wraps to 300.
                    		enemyMoveSpeed -=100;



                            if (enemyMoveSpeed < 100) enemyMoveSpeed = 300;

                             log("enemyMoveSpeed:" + enemyMoveSpeed);

                    break;

                    case 3:
                            //toggle tip options on and off
                             if(tipsEnabled)
                             {
                                tipsEnabled = false;

                              }else  tipsEnabled = true;


                              log("tips:" + tipsEnabled);

                    break;

                    default:
                    break;
                   }
         }

         if (keys[8] || keys[1] )
         {
            keys[8] = false; keys[1] = false;

            optionsCursor--;

            // Cursor wraps 0 to 3.
            if (optionsCursor < 0) optionsCursor = 3;

         }
         if (keys[7] || keys[11])
         {
            keys[7] = false; keys[11] = false;

            optionsCursor++;

            // Cursor wraps 3 to 0.
            optionsCursor %= 4;
         }
        //EXIT
         if (keys[4] || keys[14])
         {   keys[4] = false; keys[14] = false;

             log("C:" + returnScreen);
             // Returns to whichever screen opened the options.
             gameState = returnScreen;         }
    }

    //instruction screen
    private final void drawInstructionsScreen(Graphics graphics)
    {
       // The page heading below is drawn at the same y as this title, over it.
       graphics.drawImage(menuBackground, 0, 0, graphics.LEFT | graphics.TOP);
       drawText("GAME INSTRUCTIONS", centerX - 54, 8, graphics);


        // Fourteen pages, 0..13: controls, overview, items, equipment, weapons.
        switch(instructionPage)
        {
          case 0:
                graphics.drawImage(frameOverlay, 0, 0, graphics.LEFT | graphics.TOP);
                drawText("GAME CONTROL KEYS", 3*5, 8, graphics);
                drawText("UP/2 - MOVE UP", centerX - 55, 1*10+36, graphics);
                drawText("DOWN/8 - MOVE DOWN", centerX - 55, 2*10+36, graphics);
                drawText("LEFT/4 - MOVE LEFT", centerX - 55, 3*10+36, graphics);
                drawText("RIGHT/6 - MOVE RIGHT", centerX - 55, 4*10+36, graphics);
                drawText("FIRE/5 - SELECT OPTION", centerX - 55, 5*10+36, graphics);
          break;

          case 1:
                graphics.drawImage(frameOverlay, 0, 0, graphics.LEFT | graphics.TOP);
                drawText("GAME CONTROL KEYS", 3*5, 8, graphics);
                drawText("1 - CYCLE CHARACTER", centerX - 60, 0*10+36, graphics);
                drawText("3 - CYCLE WEAPONS/ITEMS", centerX - 60, 1*10+36, graphics);
                drawText("LEFT SOFT KEY -", centerX - 60, 2*10+36, graphics);
                drawText("ACTIVATE SOLDIER", centerX - 60, 3*10+36, graphics);
                drawText("COMMAND MENU", centerX - 60, 4*10+36, graphics);
                drawText("RIGHT SOFT KEY -", centerX - 60, 5*10+36, graphics);
                drawText("END ALL SOLDIERS TURN", centerX - 60, 6*10+36, graphics);
          break;



          case 2:
             graphics.drawImage(frameOverlay, 0, 0, graphics.LEFT | graphics.TOP);
             drawText("GAME PLAY OVERVIEW", 3*5, 8, graphics);
             drawText("PATRIOTS1776 IS A", centerX - 50, 0*10+36, graphics);
             drawText("TURN-BASED STRATEGY", centerX - 50, 1*10+36, graphics);
             drawText("GAME WHERE PLAYERS", centerX - 50, 2*10+36, graphics);
             drawText("RELIVE THE ACTION", centerX - 50, 3*10+36, graphics);
             drawText("OF THE WAR HEROES ", centerX - 50, 4*10+36, graphics);
             drawText("DURING THE AMERICAN", centerX - 50, 5*10+36, graphics);
             drawText("REVOLUTION WAR.", centerX - 50, 6*10+36, graphics);
          break;

         case 3:
             graphics.drawImage(frameOverlay, 0, 0, graphics.LEFT | graphics.TOP);
             drawText("GAME PLAY OVERVIEW", 3*5, 8, graphics);
             drawText("PLAYERS GET TO ", centerX - 50, 0*10+36, graphics);
             drawText("CHOOSE 4 OUT OF 8 ", centerX - 50, 1*10+36, graphics);
             drawText("DIFFERENT CHARACTERS", centerX - 50, 2*10+36, graphics);
             drawText("TO ENGAGE THE ", centerX - 50, 3*10+36, graphics);
             drawText("REDCOATS WITH WITS", centerX - 50, 4*10+36, graphics);
             drawText("AND STRATEGY, IN", centerX - 50, 5*10+36, graphics);
             drawText("ORDER TO ACCOMPLISH", centerX - 50, 6*10+36, graphics);
             drawText("THE OBJECTIVES.", centerX - 50, 7*10+36, graphics);
          break;
          case 4:
             graphics.drawImage(frameOverlay, 0, 0, graphics.LEFT | graphics.TOP);
             drawText("GAME ITEMS LIST", 28, 8, graphics);


          // The clip plus a negative x offset shows one icon from the strip. Clip x spans 3..24
          // (width 22); with the strip at -20 that shows strip columns 23..44.
          graphics.setClip(3 + 0, 3*8 + 2, 2 * 10 + 2, 3 * 8);
          graphics.drawImage(itemsImage, -46, 26, graphics.LEFT | graphics.TOP);
          drawText("BEER:", 3*5 + 15, 3*8 + 2, graphics);
          drawText("INCREASE DAMAGE", 3*5 + 15, 36, graphics);
          drawText("BOOST 10%HEALTH.", 3*5 + 15, 5*8 + 6, graphics);


          graphics.setClip(3 + 0, 66, 2 * 10 + 2, 3 * 8);
          graphics.drawImage(itemsImage, -20, 66, graphics.LEFT | graphics.TOP);
          drawText("FIRST AID KIT:", 3*5 + 15, 66, graphics);
          drawText("BOOST 75% HEALTH.", 3*5 + 15, 76, graphics);

          graphics.setClip(3 + 0, 96, 2 * 10 + 2, 3 * 8);
          graphics.drawImage(itemsImage, 4, 96, graphics.LEFT | graphics.TOP);
          drawText("BANDAGE:", 3*5 + 15, 96, graphics);
          drawText("BOOST 25% HEALTH.", 3*5 + 15, 106, graphics);


          break;
          case 5:
             graphics.drawImage(frameOverlay, 0, 0, graphics.LEFT | graphics.TOP);
             drawText("GAME EQUIPMENT LIST", 3*5, 8, graphics);

             // Same clip technique on the equipment strip; each icon sits at a different negative
             // offset.
             graphics.setClip(0+0, 3*8 + 2, 2*10+2, 3*8 );
             graphics.drawImage(equipmentImage, 5, 26, graphics.LEFT | graphics.TOP);
             drawText("GENERAL'S COAT:", 27, 26, graphics);
             drawText("BOOST 25% DEFENSE.", 27, 36, graphics);

             graphics.setClip(0+0, 56, 2*10+2, 3*8 );
             graphics.drawImage(equipmentImage, -23, 56, graphics.LEFT | graphics.TOP);
             drawText("LEATHER COAT:", 27, 56, graphics);
             drawText("BOOST 10% DEFENSE.", 27, 66, graphics);

             // This icon uses a wider clip, 27 px, than the two above.
             graphics.setClip(0+0, 86, 27, 3*8 );
             graphics.drawImage(equipmentImage, -50, 86, graphics.LEFT | graphics.TOP);
             drawText("VELVET WAISTCOAT:", 27, 86, graphics);
             drawText("BOOST 15% DEFENSE.", 27, 96, graphics);
             drawText("BOOST 10% STEALTH.", 27, 106, graphics);


         break;
          case 6:
             graphics.drawImage(frameOverlay, 0, 0, graphics.LEFT | graphics.TOP);
             drawText("GAME EQUIPMENT LIST", 4*5, 8, graphics);
              graphics.setClip(0+3, 3*8 + 2, 27, 3*8 );
            graphics.drawImage(equipmentImage, -76, 26, graphics.LEFT | graphics.TOP);
            drawText("CHIEF'S HAT:", 30, 26, graphics);
            drawText("BOOST 5% DEFENSE.", 30, 36, graphics);
            drawText("BOOST 10% LUCK.", 30, 46, graphics);

            graphics.setClip(0+3, 66, 27, 3*8 );
             graphics.drawImage(equipmentImage, -103, 66, graphics.LEFT | graphics.TOP);
             drawText("SOLDIER'S HAT:", 30, 66, graphics);
             drawText("BOOST 10% DEFENSE.", 30, 76, graphics);
             drawText("BOOST 5% STEALTH.", 30, 86, graphics);
         break;
         case 7:
         graphics.drawImage(frameOverlay, 0, 0, graphics.LEFT | graphics.TOP);
          drawText("GAME EQUIPMENT LIST", 4*5, 8, graphics);
            graphics.setClip(0+3, 3*8 + 2, 27, 3*8 );
           graphics.drawImage(equipmentImage, -128, 26, graphics.LEFT | graphics.TOP);
           drawText("GENERAL'S HAT:", 30, 26, graphics);
           drawText("BOOST 10% DEFENSE.", 30, 36, graphics);
           drawText("BOOST 5% STEALTH.", 30, 46, graphics);
           drawText("BOOST 10% LUCK.", 30, 56, graphics);

            graphics.setClip(0+3, 76, 27, 3*8 );
           graphics.drawImage(equipmentImage, -154, 76, graphics.LEFT | graphics.TOP);
           drawText("LEATHER BANDOLEERS:", 30, 76, graphics);
           drawText("BOOST 5% ATTACK.", 30, 86, graphics);
           drawText("BOOST 5% ACTION.", 30, 96, graphics);
         break;


         case 8:
               graphics.drawImage(frameOverlay, 0, 0, graphics.LEFT | graphics.TOP);
         drawText("GAME EQUIPMENT LIST", 4*5, 8, graphics);
        graphics.setClip(0+3, 36, 27, 3*8 );
        graphics.drawImage(equipmentImage, -180, 36, graphics.LEFT | graphics.TOP);
        drawText("TIN BANDOLEERS:", 32, 36, graphics);
        drawText("BOOST 10% ATTACK.", 32, 46, graphics);
        drawText("BOOST 10% ACTION.", 32, 56, graphics);
          break;

          case 9:
             graphics.drawImage(frameOverlay, 0, 0, graphics.LEFT | graphics.TOP);
            drawText("GAME WEAPON LIST", 4*5, 8, graphics);
            // Weapon icons are wider: the clip is 42 px starting at x = 20.
            graphics.setClip(4*5, 3*8 + 2, 42, 3*8);
            graphics.drawImage(weaponsImage, 20, 26, graphics.LEFT | graphics.TOP);
            drawText("16 BORE MUSKET:",4*5 , 4*10, graphics);
            drawText("BOOST 10% DAMAGE." ,4*5 , 5*10,graphics);
            drawText("BOOST 5% ATTACK." ,4*5 , 6*10,graphics);


            graphics.setClip(4*5, 76, 42, 3*8);
            graphics.drawImage(weaponsImage, -25, 76, graphics.LEFT | graphics.TOP);
            drawText("12BORE MUSKET:",4*5 , 90, graphics);
            drawText("BOOST 3% DAMAGE" ,4*5 , 100,graphics);
          break;
          case 10:
             graphics.drawImage(frameOverlay, 0, 0, graphics.LEFT | graphics.TOP);
             drawText("GAME WEAPON LIST", 4*5, 8, graphics);
             graphics.setClip(4*5, 3*8 + 2, 42, 3*8);
             graphics.drawImage(weaponsImage, -66, 26, graphics.LEFT | graphics.TOP);
             drawText("PRICE OF FREEDOM:",4*5 , 4*10, graphics);
             drawText("BOOST 30% DAMAGE." ,4*5 , 5*10,graphics);
             drawText("BOOST 20% ATTACK." ,4*5 , 6*10,graphics);

              graphics.setClip(4*5, 76, 42, 3*8);
              graphics.drawImage(weaponsImage, -112, 76, graphics.LEFT | graphics.TOP);
              drawText("TRIPLE-BARRELED:",4*5 , 90, graphics);
              drawText("BOOST 30% DAMAGE" ,4*5 , 100,graphics);
              break;

             case 11:
                graphics.drawImage(frameOverlay, 0, 0, graphics.LEFT | graphics.TOP);
                 drawText("GAME WEAPON LIST", 4*5, 8, graphics);
                 graphics.setClip(4*5, 3*8 + 2, 42, 3*8);
                 graphics.drawImage(weaponsImage, -158, 26, graphics.LEFT | graphics.TOP);
                 drawText("24BORE MUSKET:",4*5 , 4*10, graphics);
                 drawText("BOOST 25% DAMAGE." ,4*5 , 5*10,graphics);
                 drawText("BOOST 15% ATTACK." ,4*5 , 6*10,graphics);

                  graphics.setClip(4*5, 76, 42, 3*8);
                  graphics.drawImage(weaponsImage, -203, 76, graphics.LEFT | graphics.TOP);
                  drawText("CHEROKEE'S AXE:",4*5 , 90, graphics);
                  drawText("BOOST 10% DAMAGE" ,4*5 , 100,graphics);
                  break;

              case 12:
                graphics.drawImage(frameOverlay, 0, 0, graphics.LEFT | graphics.TOP);
                 drawText("GAME WEAPON LIST", 4*5, 8, graphics);

                 graphics.setClip(4*5, 3*8 + 2, 42, 3*8);
                 graphics.drawImage(weaponsImage, -245, 26, graphics.LEFT | graphics.TOP);
                 drawText("CHIEF'S TOMAHAWK:",4*5 , 4*10, graphics);
                 drawText("BOOST 20% DAMAGE." ,4*5 , 5*10,graphics);

                  graphics.setClip(4*5, 66, 42, 3*8);
                  graphics.drawImage(weaponsImage, -288, 66, graphics.LEFT | graphics.TOP);
                  drawText("HUNTER'S DAGGER:",4*5 , 80, graphics);
                  drawText("BOOST 15% DAMAGE" ,4*5 , 90,graphics);
                  break;
              case 13:
                 graphics.drawImage(frameOverlay, 0, 0, graphics.LEFT | graphics.TOP);
                 drawText("GAME WEAPON LIST", 4*5, 8, graphics);

                 graphics.setClip(4*5, 3*8 + 2, 42, 3*8);
                 graphics.drawImage(weaponsImage, -333, 26, graphics.LEFT | graphics.TOP);
                 drawText("PEASANT'S KNIFE:",4*5 , 4*10, graphics);
                 drawText("BOOST 2% DAMAGE" ,4*5 , 5*10,graphics);

                  graphics.setClip(4*5, 66, 42, 3*8);
                  graphics.drawImage(weaponsImage, -376, 66, graphics.LEFT | graphics.TOP);
                  drawText("GUNPOWDER KEG:",4*5 , 80, graphics);
                  drawText("EXTENSIVE DAMAGE." ,4*5 , 90,graphics);
                  break;

              default:
                  break;
        }

            drawText("PREVIOUS", 0, 150, graphics);
            drawText("NEXT", 100, 150, graphics);
            drawText("5-EXIT", centerX - 6, 150, graphics);


            // Keys 10 and 3 turn to the next page.
            if (keys[10] || keys[3])
            {

              // Exit flags are cleared together with the page keys so the same frame cannot also
              // leave the screen.
              instructionPage++;

               //SET KEYS
               keys[10] = false; keys[3] = false;keys[4] = false;  keys[14] = false;

               switch (instructionPage)
               {
                   // Past the last page, 13, wraps to 0.
                   case 14:
                         instructionPage = 0;
                   break;

                   default:
                   break;
               }

            }
            // Keys 9 and 1 turn to the previous page.
            if (keys[9] || keys[1])
             {

               instructionPage--;
               //SET KEYS
               keys[9] = false; keys[1] = false;keys[4] = false;  keys[14] = false;
               switch (instructionPage)
               {

                 case -1:
                    // Before page 0 wraps to the last page, 13.
                    instructionPage = 13;
                 break;

                 default:
                 break;
               }

             }
          //EXIT
          if (keys[4] || keys[14])
          {
            //SET KEYS
            keys[4] = false; keys[14] = false;
            //RESET PAGE
            instructionPage= 0;
             // Returns to whichever screen opened the instructions.
             gameState = returnScreen;
          }



    }

   //credit screen
    private void drawCreditsScreen(Graphics graphics)
    {

          graphics.drawImage(menuBackground, 0, 0, graphics.LEFT | graphics.TOP);
           graphics.drawImage(frameOverlay, 0, 0, graphics.LEFT | graphics.TOP);

         drawText("(CREDITS)", centerX - 20, 8, graphics);
         drawText("PRODUCER-ANNA BELL", 3*3, 3*9, graphics);
         drawText("DESIGNER-TOM REED", 3*6, 4*9+1, graphics);
         drawText("PROGRAMMER-JD", centerX - 47, 5*9+2, graphics);
         drawText("ARTIST-MAY LIN", 3*9+1, 6*9+3, graphics);

         drawText("(C) 2005", 3*14, 78, graphics);
         drawText("ACME GAMES CO.", centerX - 54, 88, graphics);
         drawText("ANYTOWN, NOWHERE", 3*8+2, 98, graphics);
         drawText("5 - EXIT", centerX - 20, 150, graphics);

           //EXIT
         if (keys[4] || keys[14])
         {

             keys[4] = false; keys[14] = false;

              // Credits always go back to state 2, not to returnScreen.
              gameState = 2;

         }
    }

    //about sreen
    private void drawAboutScreen(Graphics graphics)
    {

         graphics.drawImage(menuBackground, 0, 0, graphics.LEFT | graphics.TOP);
         graphics.drawImage(frameOverlay, 0, 0, graphics.LEFT | graphics.TOP);

         drawText("PATRIOTS 1776", centerX - 31, 8, graphics);
         drawText("LIVE FREE OR DIE!", centerX - 38, 2*9, graphics);
         // Read from the MIDlet-Version attribute on each draw; getAppProperty gives null when it
         // is absent, hence the fallback.
         versionText=midlet.getAppProperty("MIDlet-Version");
                if (versionText==null) versionText="1.0";
         drawText("VERSION " + versionText, 8*5, 3*9+3, graphics);

         drawText("PATRIOTS 1776 WEBSITE", 2*5, 5*9, graphics);
         drawText("WWW.ACMEGAMES.EXAMPLE", 6*5, 6*9+3, graphics);
         drawText("/PATRIOTS1776", 6*5, 7*9+2, graphics);

         drawText("AN ACME GAME", 29, 97, graphics);
         drawText("WWW.ACMEGAMES.EXAMPLE", 30, 107, graphics);
         drawText("NEXT", 100, 150, graphics);

         // NEXT moves on to state 88; exit goes back to state 2. The exit flags are cleared too,
         // so a press of both only moves on.
         if (keys[3] || keys[10])
        {
            keys[3] = false; keys[10] = false;
            keys[14] =false;  keys[4] = false;
            gameState =88;
        }else if (keys[4] || keys[14]){

             keys[4] = false;  keys[14] = false;
            gameState=2;
        }
    }
/**
 * Refills mapItems with randomly chosen distinct item definitions, then always adds the two
 * definitions at indexes 19 and 20, and gives every entry random hit points.
 */
private static void generateItems()
{
	byte number;
	byte itemID;
	boolean make;

	int q=0;
	byte created = 0;

		make = true;
		// Count of random items wanted, not counting the two that are always added.
		number = (byte)randomInt(1,5);
		// Cleared first so the list only holds this call's items.
		mapItems.removeAllElements();
		log("Need to generate " + number + " items");

		while(make)
		{
		 // Item IDs are 1-based; definition index is itemID - 1.
		 itemID = (byte)randomInt(1,19);
		 log("itemID: " + itemID);
		 //is item != flag or treasure
		 if(itemID != 20 && itemID != 21){

		    // Linear scan for an already-chosen entry whose level equals itemID. A repeat is only
		    // caught when a definition's level matches its ID.
		    q = 0;
		    while((q < mapItems.size()) && (itemID != ((UnitDefinition)mapItems.elementAt(q)).level)) q++;

		    if(q == mapItems.size())
		    {
		      mapItems.addElement(itemDefinitions[itemID - 1]);
		       log(itemDefinitions[itemID - 1].name + " was created");
		       // Only new items are counted; a repeated ID costs another draw without counting.
		       created++;
		    }
		    if(created >= number) make = false;
       }
	  }

	  //add flag as it has to always be on the map
	  mapItems.addElement(itemDefinitions[19]);
	  // These two always come last, after the random items, so the list size is the random count
	  // plus 2.
	  mapItems.addElement(itemDefinitions[20]);

	  byte HP;
      //now set item HP
      q = 0;
	  // The Vector holds the definition objects themselves, so these hit points are written into
	  // the itemDefinitions entries and stay until the next call.
	  for(byte c = 0;c < mapItems.size();c++)
	  {
	      HP=  (byte)randomInt(1,5);
      ((UnitDefinition)mapItems.elementAt(c)).hitPoints = (short)HP;
     }

}
}
