package com.belritra.engine;

import com.belritra.picker.FrameData;
import com.belritra.recognition.RecognitionException;

/**
 * Control calls for a running scanner; recognition errors are passed in through handleEvent.
 */
public interface ScannerControl {

   /** Resume scanning */
   void resume();

   /** Set the orientation */
   void setOrientation(int orientation);

   /** Set the frame data listener */
   void setListener(FrameData listener);

   /** Handle a recognition exception */
   void handleEvent(RecognitionException e);

   /** Stop scanning */
   void stop();
}
