/*
 * Mirrors one AdSpace on the script side through the shared RPC controller. The constructor
 * registers the view as a WisperView instance and announces that instance with an event. It then
 * requests an 'AdSpace' object for the view's SID and stores the id returned in the response.
 * setSid and runAd address that script object by this id, and runAd sends nothing until the id has
 * arrived. FrameworkController must be initialized before construction so that the controller is
 * not null.
 */
package com.bellemex.adframework;

import com.bellemex.AdSpace;
import com.bellemex.adframework.remoteobjects.WisperView;
import com.bellemex.wisper.classrepresentation.WisperClassInstance;
import com.bellemex.wisper.controller.RemoteObjectController;
import com.bellemex.wisper.controller.ResponseBlock;
import com.bellemex.wisper.messagetype.Event;
import com.bellemex.wisper.messagetype.Request;
import com.bellemex.wisper.messagetype.Response;
import com.bellemex.wisper.messagetype.error.RPCErrorMessage;

import java.util.HashMap;

import org.json.JSONException;

public class WisperAdSpace {
	public static final String ADSPACE_MAPNAME      = "AdSpace";

	private AdSpace                  adSpace;
	private RemoteObjectController   controller;
	private WisperView               wisperView;
	public String adspaceId;

	public WisperAdSpace( AdSpace adspace) throws JSONException {
		// Used both as the event name and as the suffix of the creation method, which gives
		// 'AdSpace~'.
		String name = "~";

		this.adSpace = adspace;
		
		controller = FrameworkController.sharedInstance().getRemoteObjectController();

		wisperView = new WisperView();
		wisperView.setView( adspace );

		WisperClassInstance viewInstance = controller.addRpcObjectInstance( wisperView, WisperView.registerRpcClass() );
		
		Event event = new Event();
		// The event method is the view class's map name followed by '!', and its value is {id: the
		// instance id, props: an empty array}.
		event.setMethodName( viewInstance.getRpcClass().getMapName() + "!" );
		event.setName( name );
		HashMap<Object, Object> map = new HashMap<Object, Object>();
	    map.put( "id", viewInstance.getInstanceIdentifier() );
	    map.put("props", new String[]{});
	    event.setValue(map);
		controller.sendMessage(event);

		
		Request request = new Request();
		request.setMethod(ADSPACE_MAPNAME + name );
		// The params are the space's SID and the WisperView instance id.
		request.setParams(new String[]{adspace.getSID(),viewInstance.getInstanceIdentifier()});
		request.setResponseBlock(new ResponseBlock() {
			@Override
			public void perform(Response response, RPCErrorMessage error) {
				// adspaceId stays null until this response arrives, and after an error.
				if ( error == null )
				{
					// The result is cast to a map whose 'id' entry is read as a String.
					WisperAdSpace.this.adspaceId = ( String ) ( ( HashMap ) response.getResult() )
						    .get( "id" );
				}
			}
		} );
		controller.sendMessage(request);
	}
	
	public void setSid(String sid) throws JSONException
    {
		 // A property event on 'AdSpace:!' that sets sid for adspaceId; it is sent even while
		 // adspaceId is still null.
		 Event runEvent = new Event(ADSPACE_MAPNAME + ":!", adspaceId, "sid", sid);
	        controller.sendMessage( runEvent );
    }

	public void runAd() throws JSONException
	{
		if ( adspaceId != null )
		{
	        Request request = new Request();
	        request.setMethod(ADSPACE_MAPNAME + ":runAd");
	        request.setParams(new String[]{adspaceId});
	        // The runAd response is ignored.
	        request.setResponseBlock( new ResponseBlock() {

				@Override
				public void perform( com.bellemex.wisper.messagetype.Response response, RPCErrorMessage error ) {
		
					
				}
			});
	        controller.sendMessage(request);
		}
	}


}
