package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

/**
 * Passes a download result for the captured item to Audio331049 through access$3100.
 */
final class Audio331049$16 implements Downloader.ResultListener {

	final Audio331049 this$0;
	final AudioItem val$item;
	
	Audio331049$16(Audio331049 audio, AudioItem audioItem) {
		
    super();
    this.this$0 = audio;
    this.val$item = audioItem;
    
  }

  @Override
  public final void onResult(TrackMetadata metadata) {
  	
  	Audio331049.access$3100(this$0, val$item, metadata);
		
	}

  @Override
  public final void onError(String failedUri, int errCode) {
	  
    // only these error codes keep the failed address
    switch (errCode) {
    
	    // Any other error code leaves lastBadHtml unchanged.
	    case -3:
	    case -1:
	      this$0.lastBadHtml = failedUri;
	      break;
    }
			
  }

}
