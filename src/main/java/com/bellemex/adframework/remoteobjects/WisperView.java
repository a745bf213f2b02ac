/*
 * Backs a remote "wisp.ui.View" with an Android ViewGroup and mirrors the remote view tree onto
 * it. setRemoteObjectController must run first: it supplies the context and creates a FrameLayout
 * when no view was set. Frame, superview and subview changes arrive as property writes. The
 * Java-side fields update at once, while each change to the Android hierarchy is posted to the
 * main looper and runs later, in posting order. Subviews are resolved from identifiers through the
 * controller, so each one must already exist there.
 */
package com.bellemex.adframework.remoteobjects;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.bellemex.wisper.base.Wisper;
import com.bellemex.wisper.classrepresentation.RPCClass;
import com.bellemex.wisper.classrepresentation.RPCClassProperty;
import com.bellemex.wisper.classrepresentation.RPCClassPropertyMode;
import com.bellemex.wisper.classrepresentation.RPCMethodParameterType;
import com.bellemex.wisper.classrepresentation.WisperClassInstance;
import com.bellemex.wisper.controller.RemoteObjectController;

import java.util.ArrayList;
import java.util.HashMap;

public class WisperView implements Wisper {

    /**
     * Set only through setSuperView; the Android parent changes later on the main thread.
     */
    private WisperView superView;

    /**
     * Kept in the same order as the identifiers last passed to setSubViewReferences.
     */
    protected ArrayList<WisperView> subViews;

    /**
     * Subclasses can install their own ViewGroup through setView before setRemoteObjectController;
     * otherwise a FrameLayout is created there.
     */
    protected ViewGroup view;

    private boolean userInteractionEnabled;

    /**
     * The identifiers as received; each is cast to String when resolved.
     */
    protected Object[] subViewReferences;

    private boolean opacity;

    private boolean allowsSubViews;

    /**
     * The last frame written from the remote side, in pixels; null until the first setFrame.
     */
    private Rect viewFrame;

    protected Context context;


    protected RemoteObjectController remoteObjectController;

    /**
     * Each property pairs a remote name with the Java setter the bridge calls by name and the
     * parameter type it converts to.
     */
    public static RPCClass registerRpcClass(){
        RPCClass rpcClass = new RPCClass(WisperView.class, "wisp.ui.View");
        rpcClass.addProperty(new RPCClassProperty("frame", RPCClassPropertyMode.READ_WRITE, "setFrame", RPCMethodParameterType.HASHMAP));
        rpcClass.addProperty(new RPCClassProperty("superview", RPCClassPropertyMode.READ_WRITE, "setSuperView", RPCMethodParameterType.INSTANCE));
        rpcClass.addProperty(new RPCClassProperty("subviews", RPCClassPropertyMode.READ_WRITE, "setSubViewReferences", RPCMethodParameterType.ARRAY));
        rpcClass.addProperty(new RPCClassProperty("opacity", RPCClassPropertyMode.READ_WRITE, "setOpacity", RPCMethodParameterType.NUMBER));
        rpcClass.addProperty(new RPCClassProperty("userInteractionEnabled", RPCClassPropertyMode.READ_WRITE, "setUserInteractionEnabled", RPCMethodParameterType.BOOLEAN));
        rpcClass.addProperty(new RPCClassProperty("allowsSubviews", RPCClassPropertyMode.READ_ONLY, "setAllowsSubviews", RPCMethodParameterType.BOOLEAN));
        return rpcClass;
    }

    /**
     * The map must hold Integer values under width, height, x and y; a missing key or another
     * number type throws inside the posted runnable on the main thread, not in the caller.
     */
    public void setFrame(final HashMap frame) {

        runOnMainLooper(new Runnable() {
            @Override
            public void run() {

                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int w = size.x;
                int h = size.y;
                System.out.println("Display : " + w + " , " + h);

                int width  = (Integer) frame.get("width");
                int height = (Integer) frame.get("height");
                int x = (Integer) frame.get("x");
                int y = (Integer) frame.get("y");
                // Rect stores edges, so x 10, y 20, width 100, height 50 become left 10, top 20,
                // right 110, bottom 70, and getFrame turns them back into the same four numbers.
                viewFrame = new Rect(x, y, x + width, y + height);
                synchronized (this) {
                    // Layout is applied only when the parent is a FrameLayout or RelativeLayout;
                    // otherwise only viewFrame changes. Position is set as translation, not
                    // margins, so the parent places the view at its origin and it is then shifted
                    // by x and y.
                    if (view.getParent() != null) {
                        if (view.getParent() instanceof FrameLayout) {
                            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
                            view.setLayoutParams(layoutParams);
                            view.setTranslationX(x);
                            view.setTranslationY(y);
                        } else if (view.getParent() instanceof RelativeLayout) {
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
                            view.setLayoutParams(layoutParams);
                            view.setTranslationX(x);
                            view.setTranslationY(y);
                        }
                    }
                }
            }
        });
    }

    /**
     * Reports the stored frame, not the view's measured bounds, and returns null before any
     * setFrame.
     */
    public HashMap getFrame(){
        HashMap frameObject = null;
        if(viewFrame == null) {
            frameObject = null;
        } else {
            frameObject = new HashMap();
            frameObject.put("x", viewFrame.left);
            frameObject.put("y", viewFrame.top);
            frameObject.put("width", viewFrame.width());
            frameObject.put("height", viewFrame.height());
        }
        return frameObject;
    }

    public void setSuperView(final WisperView superView) {
        // The field changes at once; superView must be non-null, because the posted runnable calls
        // getView on it.
        this.superView = superView;

        runOnMainLooper(new Runnable() {
            @Override
            public void run() {
                // A view has one parent: it leaves the one it has.
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                // The view is appended as the last child of the new parent.
                superView.getView().addView(view);
            }
        });
    }


    public WisperView getSuperView() {
        return this.superView;
    }

    /**
     * Instances are resolved now, on the caller's thread, while attaching them happens later on
     * the main looper.
     */
    public void setSubViewReferences(Object[] ids) {

        subViewReferences = ids;

        ArrayList<WisperView> wisperViews = fetchSubViewInstances(ids);
        setSubViews(wisperViews);
    }


    public Object[] getSubViewReferences() {
        return subViewReferences;
    }

    protected void setSubViews(final ArrayList<WisperView> wisperViews) {
        this.subViews = wisperViews;

        refreshViewSubViews(wisperViews);
    }

    protected ArrayList<WisperView> getSubViews() {
        return this.subViews;
    }

    private void refreshViewSubViews(final ArrayList<WisperView> wisperViews) {

        runOnMainLooper(new Runnable() {
            @Override
            public void run() {

                // The children are rebuilt from scratch each time, so the Android order matches
                // the list and views no longer listed are dropped.
                view.removeAllViews();

                for (WisperView wisperView : wisperViews) {
                    ViewGroup childView = wisperView.getView();
                    // A child still attached elsewhere is detached first, because addView throws
                    // for a child that already has a parent.
                    if (childView.getParent() != null) {
                        ((ViewGroup) childView.getParent()).removeView(childView);
                    }
                    view.addView(childView);
                }
            }
        });

    }


    private ArrayList<WisperView> fetchSubViewInstances(Object[] ids) {

        ArrayList<WisperView> subViews = new ArrayList<WisperView>();

        for (Object id : ids) {
            // Get subView from superInstance
            WisperClassInstance rpcClassInstance = remoteObjectController.getWisperClassInstance((String) id);
            subViews.add((WisperView) rpcClassInstance.getInstance());
        }
        return subViews;
    }


    protected void setOpacity(Number opacity) {

    }

    public ViewGroup getView() {
        return this.view;
    }

    public void setView(ViewGroup view) {
        this.view = view;
    }

    @Override
    public void setRemoteObjectController(RemoteObjectController remoteObjectController) {
        this.remoteObjectController = remoteObjectController;
        // The controller must carry a "context" extra; it backs the default FrameLayout and every
        // main-looper post.
        this.context = (Context) remoteObjectController.getExtra("context");
        if(view == null) {
            view = new FrameLayout(context);
        }
    }

    @Override
    public void destruct() {

    }

    /**
     *
     * @param runnable = function to be run
     */

    protected void runOnMainLooper(Runnable runnable){
        // A new Handler on each call still posts to the single main-thread queue, so runnables run
        // in the order posted, even when the caller is already on the main thread.
        Looper mainLooper = context.getMainLooper();
        Handler handler = new Handler(mainLooper);
        handler.post(runnable);

    }

}
