package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

/**
 * Passes a download result for the captured item to Audio331049 through handleTrackMetadata.
 */
final class Audio331049$16 implements Downloader.ResultListener {

	final Audio331049 owner;
	final AudioItem item;
	
	Audio331049$16(Audio331049 audio, AudioItem audioItem) {
		
    super();
    this.owner = audio;
    this.item = audioItem;
    
  }

  @Override
  public final void onResult(TrackMetadata metadata) {
  	
  	Audio331049.handleTrackMetadata(owner, item, metadata);
		
	}

  @Override
  public final void onError(String failedUri, int errCode) {
	  
    // only these error codes keep the failed address
    switch (errCode) {
    
	    // Any other error code leaves lastBadHtml unchanged.
	    case Downloader.ERROR_FORMAT:
	    case Downloader.ERROR_HTTP:
	      owner.lastBadHtml = failedUri;
	      break;
    }
			
  }

}
