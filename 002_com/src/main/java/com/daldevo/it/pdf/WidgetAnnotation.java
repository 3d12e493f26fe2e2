/*
 * Wraps an AnnotationModel and reads or writes entries of its dictionary: /NM, /F, /Border and
 * /BS, /AP, /A, /AA and /Dest. It also answers the pointer, key and focus callbacks of
 * AbstractSurfaceHost. Mouse enter and exit toggle the highlight and push the annotation's
 * rectangles to the Context. Enter on a LINK runs its key-stroke action through the Context's
 * FormManager, or goes to its destination. Focus and blur are accepted only for subtypes in the
 * manager's widget type list.
 */
package com.daldevo.it.pdf;

import java.util.ArrayList;
import java.util.List;

public class WidgetAnnotation extends AbstractSurfaceHost {
   private final AnnotationModel annot;

   public WidgetAnnotation(AnnotationModel annot, Context context) {
      super(context);
      this.annot = annot;
   }

   @Override
   public WidgetAnnotation getWidget() {
      return this;
   }

   @Override
   public AnnotationModel getAnnotation() {
      return this.annot;
   }

   protected PdfDictionary getDict() {
      return this.annot.getDictionary();
   }

   protected PdfDictionary getWidgetDict() {
      return this.annot.getDictionary();
   }

   protected PdfDictionary getAppearanceDict() {
      // When /AP is absent, getOrCreateDict adds an empty dictionary under it, so hasAppearance
      // reports true after this call.
      return getOrCreateDict(getWidgetDict(), APPEARANCE_KEY);
   }

   protected void clearState() {
      this.annot.clearState();
   }

   protected boolean supportsType(AnnotationModel.Subtype type) {
      // FormManager's list holds only WIDGET, so only WIDGET annotations pass this check.
      return getContext().getManager().getWidgetTypes().contains(type);
   }

   public FloatRect2 getRect() {
      return this.annot.getRectangle();
   }

   @Override
   public AnnotationModel.Subtype getSubtype() {
      return this.annot.getSubtype();
   }

   public boolean hasAppearance() {
      return (getDict().getDictionary(APPEARANCE_KEY) != null);
   }

   /**
    * Set true when focus is accepted and false when blur is accepted.
    */
   private boolean pressed;

   public void setName(Chars name) {
      PdfDictionary dict = getWidgetDict();
      // An empty name removes /NM instead of storing an empty hex string.
      if (name.isEmpty()) {
         dict.remove(NAME_KEY);
         return;
      }
      dict.put(NAME_KEY, new PdfHexString(name.view()));
   }

   private static final PdfKey NAME_KEY = PdfKey.of("NM");
   private static final PdfKey APPEARANCE_KEY = PdfKey.of("AP");


   public Chars getName() {
      return getDict().getString(NAME_KEY);
   }

   public void setFlags(int flags) {
      getWidgetDict().put(FLAGS_KEY, new PdfNumber(flags));
   }

   public int getFlags() {
      return getDict().getInt(FLAGS_KEY);
   }


   private static final PdfKey FLAGS_KEY = PdfKey.of("F");
   private static final PdfKey APPEARANCE_STATE_KEY = PdfKey.of("AS");


   public void setBorderWidth(int width) {
      PdfDictionary dict = getWidgetDict();
      PdfArray border = dict.getArray(BORDER_KEY);
      // An existing /Border array takes precedence, and the width goes to its index 2. Otherwise
      // it goes to /BS /W, and /BS is created if needed. This matches the lookup order of
      // borderWidthOf.
      if (border != null) {
         border.set(2, new PdfNumber(width));
      } else {
         PdfDictionary bs = getOrCreateDict(dict, BORDER_STYLE_KEY);
         bs.put(WIDTH_KEY, new PdfNumber(width));
      }
   }

   public int getBorderWidth() {
      PdfDictionary dict = getDict();
      return borderWidthOf(dict);
   }

   static int borderWidthOf(PdfDictionary dict) {
      PdfArray border = dict.getArray(BORDER_KEY);
      // /Border index 2 is read first, then /BS /W with a default of 1, else 1. For example,
      // /Border [0 0 3] gives 3, and a /BS without /W gives 1.
      if (border != null)
         return border.getIntAt(2);

      PdfDictionary bs = dict.getDictionary(BORDER_STYLE_KEY);
      if (bs != null)
         return bs.getIntOr(WIDTH_KEY, 1);

      return 1;
   }

   private static final PdfKey BORDER_KEY = PdfKey.of("Border");
   private static final PdfKey BORDER_STYLE_KEY = PdfKey.of("BS");
   private static final PdfKey WIDTH_KEY = PdfKey.of("W");
   private static final PdfKey STYLE_KEY = PdfKey.of("S");

   public void setBorderStyle(BorderStyle style) {
      PdfDictionary bs = getOrCreateDict(getWidgetDict(), BORDER_STYLE_KEY);
      String styleName;
      // UNDERLINE and any other style are both written as U.
      switch (style) {
         case SOLID -> styleName = "S";
         case DASH -> styleName = "D";
         case BEVELED -> styleName = "B";
         case INSET -> styleName = "I";
         default -> styleName = "U";
      }
      bs.put(STYLE_KEY, new PdfName(PdfKey.of(styleName)));
   }

   public BorderStyle getBorderStyle() {

      return borderStyleOf(getDict());
   }

   static BorderStyle borderStyleOf(PdfDictionary dict) {
      PdfDictionary bs = dict.getDictionary(BORDER_STYLE_KEY);
      if (bs != null) {
         // A /BS without /S counts as solid. An unknown name such as /X falls through to the
         // /Border dash check. With /Border [0 0 1 [3 2]] it yields DASH.
         PdfKey styleName = bs.getNameOr(STYLE_KEY, PdfKey.of("S"));
         if (styleName.equals(PdfKey.of("S"))) {
            return BorderStyle.SOLID;
         }
         if (styleName.equals(PdfKey.of("D"))) {
            return BorderStyle.DASH;
         }
         if (styleName.equals(PdfKey.of("B"))) {
            return BorderStyle.BEVELED;
         }
         if (styleName.equals(PdfKey.of("I"))) {
            return BorderStyle.INSET;
         }
         if (styleName.equals(PdfKey.of("U"))) {
            return BorderStyle.UNDERLINE;
         }
      }

      PdfArray border = dict.getArray(BORDER_KEY);
      if (border != null && border.size() >= 4) {
         PdfArray dash = border.getArrayAt(3);
         if (dash != null && !dash.isEmpty()) {
            return BorderStyle.DASH;
         }
      }

      return BorderStyle.SOLID;
   }

   public boolean isVisible() {
      int flags = getFlags();
      // Bits 0x01, 0x02 and 0x20 of /F must all be clear. Flags 4 gives true; flags 6 gives false
      // because 0x02 is set.
      return (flags & 0x01) == 0
            && (flags & 0x02) == 0
            && (flags & 0x20) == 0;
   }

   public Action getAction() {
      return new Action(getDict().getDictionary(ACTION_KEY));
   }

   public AdditionalActions getAdditionalActions() {
      return new AdditionalActions(getDict().getDictionary(ADDITIONAL_ACTIONS_KEY));
   }

   public Action getActionFor(AdditionalActions.EventType eventType) {
      AdditionalActions additional = getAdditionalActions();
      if (additional.has(eventType)) {
         return additional.action(eventType);
      }
      // An /AA entry for the event wins. Without one, /A serves only BUTTON_UP and KEY_STROKE, and
      // every other event gets an Action over null.
      return (eventType == AdditionalActions.EventType.BUTTON_UP
            || eventType == AdditionalActions.EventType.KEY_STROKE) ? getAction() : new Action(null);
   }


   private static final PdfKey ACTION_KEY = PdfKey.of("A");
   private static final PdfKey ADDITIONAL_ACTIONS_KEY = PdfKey.of("AA");


   @Override
   public int getPriority() {
      // POPUP annotations report priority 1; all other subtypes use the superclass priority.
      if (annot.getSubtype() == AnnotationModel.Subtype.POPUP) {
         return 1;
      }
      return super.getPriority();
   }


   public void setHighlight(boolean highlighted) {
      annot.setHighlighted(highlighted);
   }

   public void updatePageAnnotations() {
      // /Rect always goes first, and the model's optional rectangle is added only when present.
      // The Context receives both areas to refresh.
      List<FloatRect2> area = new ArrayList<>();
      area.add(getRect());
      FloatRect2 rect = annot.getOptionalRect();
      if (rect != null) {
         area.add(rect);
      }
      getContext().updateRects(area);
   }

   public DestinationAction getDestination() {
      // Non-LINK annotations get a DestinationAction over null. Links resolve /Dest against the
      // manager's document.
      if (annot.getSubtype() != AnnotationModel.Subtype.LINK) {
         return new DestinationAction(null);
      }
      return DestinationAction.fromObject(getContext().getManager().getDocument(), getDict().getDirectValue(DEST_KEY));
   }

   private static final PdfKey OFF_KEY = PdfKey.of("Off");
   private static final PdfKey DEST_KEY = PdfKey.of("Dest");


   @Override
   public boolean contains(PointF pt) {
      return false;
   }

   @Override
   public FloatRect2 getExtent() {
      return getRect();
   }

   /**
    * The modifiers are not read; this always turns the highlight on and repaints, and onMouseExit
    * turns it off.
    */
   @Override
   protected void onMouseEnter(int modifiers) {
      setHighlight(true);
      updatePageAnnotations();
   }

   @Override
   protected void onMouseExit(int modifiers) {
      setHighlight(false);
      updatePageAnnotations();
   }

   @Override
   protected boolean onMouseDown(int modifiers, PointF pt) {
      return false;
   }

   @Override
   protected boolean onMouseUp(int modifiers, PointF point) {
      return false;
   }

   @Override
   protected boolean onMouseMove(int modifiers, PointF point) {
      return false;
   }

   @Override
   protected boolean onKeyDown(int keyCode, int modifiers) {
      // 13 is the Enter key
      if (keyCode == 13) {
         // Only LINK annotations react to Enter, and every other case returns false.
         if (getSubtype() == AnnotationModel.Subtype.LINK) {
            Action action = getActionFor(AdditionalActions.EventType.KEY_STROKE);
            var manager = getContext().getManager();
            // With a key-stroke action, from /AA or the /A fallback, the manager runs only GO_TO
            // or URI for interactive events, and the modifiers go on as the URI value. Without
            // one, goToDestination always returns true.
            if (action.isPresent()) {
               return manager.runActionForEvent(action, AdditionalActions.EventType.KEY_STROKE, modifiers);
            }
            return manager.goToDestination(getDestination());
         }
      }
      return false;
   }

   /**
    * Unsupported kinds answer false and leave pressed untouched; onBlur mirrors this and clears
    * pressed.
    */
   @Override
   protected boolean onFocus() {
      if(!supportsType(getSubtype())) {
         return false;
      }
      pressed = true;
      return true;
   }

   @Override
   protected boolean onBlur() {
      if(!supportsType(getSubtype())) {
         return false;
      }
      pressed = false;
      return true;
   }


   /**
    * Returns the existing child dictionary, or installs and returns a new empty one under key.
    * setBorderWidth, setBorderStyle and getAppearanceDict all rely on this.
    */
   static PdfDictionary getOrCreateDict(PdfDictionary parent, PdfKey key) {
      PdfDictionary dict = parent.getDictionary(key);
      if (dict != null) {
         return dict;
      }
      return parent.putAndReturn(key, new PdfDictionary());
   }
}
