/*
 * Builds PDF appearance streams for form widgets in memory, in three groups. Check boxes and radio
 * buttons get on and Off states under both normal and down. Push buttons get normal, rollover and
 * down form XObjects holding a caption and an icon. Text, list and combo fields get one normal
 * stream. Each painter writes PDF content operators into a PdfStringBuilder through shared path,
 * colour and border helpers, and every state change is wrapped in q/Q. Button and field states are
 * saved through storeForm, while push-button states become new indirect form XObjects placed in
 * the widget's AP dictionary; text is laid out by LayoutHost and turned into Td/Tf/Tj operators by
 * textStream.
 */
package com.daldevo.it.pdf;

import java.util.Optional;

/** In-memory synthesis of form field appearances. */
public final class FormAppearances
{
   /**
    * Dictionary keys used below. AP, MK and Rect are package-private and the rest are private;
    * most are used only in this class.
    */
   static final PdfKey AP_KEY = PdfKey.of("AP");
   private static final PdfKey NORMAL_KEY = PdfKey.of("N");
   private static final PdfKey DOWN_KEY = PdfKey.of("D");
   static final PdfKey MK_KEY = PdfKey.of("MK");
   private static final PdfKey DA_KEY = PdfKey.of("DA");
   static final PdfKey RECT_KEY = PdfKey.of("Rect");
   private static final PdfKey BG_KEY = PdfKey.of("BG");
   private static final PdfKey BC_KEY = PdfKey.of("BC");
   private static final PdfKey CA_KEY = PdfKey.of("CA");
   private static final PdfKey RC_KEY = PdfKey.of("RC");
   private static final PdfKey AC_KEY = PdfKey.of("AC");
   private static final PdfKey I_KEY = PdfKey.of("I");
   private static final PdfKey RI_KEY = PdfKey.of("RI");
   private static final PdfKey IX_KEY = PdfKey.of("IX");
   private static final PdfKey R_KEY = PdfKey.of("R");
   private static final PdfKey H_KEY = PdfKey.of("H");
   private static final PdfKey FONT_KEY = PdfKey.of("Font");
   private static final PdfKey XOBJECT_KEY = PdfKey.of("XObject");
   private static final PdfKey NAME_KEY = PdfKey.of("Name");
   private static final PdfKey OFF_KEY = PdfKey.of("Off");

   /**
    * Shape drawn inside a checked box or a selected radio button. markStyleOf picks it from the
    * first character of the MK caption. The check-box painter defaults to CHECK and the radio
    * painter defaults to CIRCLE.
    */
   enum MarkStyle
   {
      CHECK,
      CIRCLE,
      CROSS,
      DIAMOND,
      SQUARE,
      STAR,
   }

   /** Check-box entry point over a form field model. */
   public static void drawCheckButton(FieldWidget formField, PdfDictionary dict)
   {
      // dict becomes the ButtonAppearance target, so storeForm creates the N and D
      // sub-dictionaries that hold the on and Off streams inside it.
      paintCheck(ButtonAppearance.fromWidget(formField, dict));
   }

   /** Radio-button entry point over a form field model. */
   public static void drawRadioButton(FieldWidget formField, PdfDictionary dict)
   {
      // Same target rule as the check-box entry: the N and D state sub-dictionaries are created
      // inside dict itself.
      paintRadio(ButtonAppearance.fromWidget(formField, dict));
   }

   /** Check-box entry point over raw field/widget dictionaries. */
   public static void drawCheckField(CoreDocument document, PdfDictionary dict, PdfKey name)
   {
      // fromField reads colours, border and rect from the widget dictionary. It writes into that
      // dictionary's AP entry, creating AP when it is absent.
      paintCheck(ButtonAppearance.fromField(document, dict, name));
   }

   /** Radio-button entry point over raw field/widget dictionaries. */
   public static void drawRadioField(CoreDocument document, PdfDictionary dict, PdfKey name)
   {
      // Uses the same raw-dictionary path as drawCheckField. Only the painter differs: rounded
      // borders and a mark that defaults to a circle.
      paintRadio(ButtonAppearance.fromField(document, dict, name));
   }

   /**
    * Gathers everything paintCheck and paintRadio need, from either a FieldWidget or raw
    * dictionaries, so both entry paths share one painter. fieldDict receives the state streams,
    * and caption is the on-state name stored next to Off.
    */
   record ButtonAppearance(
      CoreDocument document,
      PdfDictionary fieldDict,
      AppearanceCharacteristics characteristics,
      DefaultAppearance defaultAppearance,
      int borderWidth,
      BorderStyle borderStyle,
      FloatRect2 rect,
      Matrix matrix,
      PdfKey caption)
   {
      static ButtonAppearance fromWidget(FieldWidget formField, PdfDictionary dict)
      {
         // All appearance inputs except the target dictionary come from the widget model. The
         // on-state name is the widget's own, so it may be any name the field defines.
         ButtonWidget widget = formField.widget();
         return new ButtonAppearance(
            formField.document(),
            dict,
            widget.getMkDictionary(),
            widget.getDefaultAppearance(),
            formField.borderWidth(),
            formField.borderStyle(),
            formField.rect(),
            formField.matrix(),
            widget.getOnStateName());
      }

      static ButtonAppearance fromField(CoreDocument document, PdfDictionary dict, PdfKey name)
      {
         AppearanceCharacteristics ac = new AppearanceCharacteristics(dict.getDictionary(MK_KEY));
         // Rect is normalized first. Both the appearance rectangle and the form matrix below are
         // derived from it together with the MK rotation.
         FloatRect2 rect = dict.getRectangle(RECT_KEY).normalize();
         // An empty state name becomes Yes. The on state therefore always has a non-empty key, and
         // storeForm files it inside the N or D sub-dictionary rather than directly under the key.
         return new ButtonAppearance(
            document,
            WidgetAnnotation.getOrCreateDict(dict, AP_KEY),
            ac,
            getDefaultAppearance(document, dict),
            WidgetAnnotation.borderWidthOf(dict),
            WidgetAnnotation.borderStyleOf(dict),
            FieldWidget.appearanceRect(rect, ac.getRotation()),
            FieldWidget.appearanceMatrix(rect, ac.getRotation()),
            name.isEmpty() ? PdfKey.of("Yes") : name);
      }

      void storeAppearance(PdfKey key, PdfKey content, PdfKey stateName)
      {
         // Passes this button's matrix and rect along. Because stateName is never empty here, the
         // stream lands at fieldDict/key/stateName.
         FormAppearances.storeForm(document, matrix, rect, fieldDict, key, content, stateName);
      }
   }

   private static void paintCheck(ButtonAppearance button)
   {
      // Produces four streams: N and D each come in an on version with the mark and an Off version
      // without it. DASH switches the dash pattern to 3 on, 3 off. BEVELED and INSET double the
      // border width and pick the light and dark shades.
      AppearanceCharacteristics ac = button.characteristics();
      DeviceColor bg = ac.getColor(BG_KEY);
      DeviceColor border = ac.getColor(BC_KEY);
      float size = button.borderWidth();
      // The dash array is [on, off, phase]. drawBorder reads it only for DASH borders, and that
      // case always replaces it first.
      int[] dash = { 3, 0, 0 };
      DeviceColor light = new DeviceColor();
      DeviceColor dark = new DeviceColor();
      BorderStyle style = button.borderStyle();
      switch (style)
      {
         case DASH:
            dash = new int[] { 3, 3, 0 };
            break;
         case BEVELED:
            // A 1-point beveled border becomes 2. drawBorder uses the outer half for the
            // border-colour frame and the inner half for the two shade bands.
            size *= 2;
            light = DeviceColor.gray(1);
            // The dark bevel comes from the background through divide(2), so it follows the
            // widget's background colour.
            dark = bg.divide(2);
            break;
         case INSET:
            size *= 2;
            light = DeviceColor.gray(0.5F);
            dark = DeviceColor.gray(0.75F);
            break;
         default:
            break;
      }

      FloatRect2 rect = button.rect();
      // The mark area is the rectangle inset by the possibly doubled border width. For example, a
      // 12x12 box with a 1-point beveled border gets size 2 and a mark box 2,2 to 10,10.
      FloatRect2 inner = rect.shrinkToEmpty(size, size);
      // The mark colour comes from the DA string. If DA has no colour, parseColor returns null and
      // a default DeviceColor is used.
      DeviceColor fill = button.defaultAppearance().parseColor();
      if (fill == null)
      {
         fill = new DeviceColor();
      }
      // An absent or unrecognized MK caption falls back to the check mark.
      MarkStyle mark = markStyleOf(ac.getString(CA_KEY)).orElse(MarkStyle.CHECK);

      // Normal (up).
      PdfStringBuilder upOut = new PdfStringBuilder();
      fillRect(upOut, rect, bg);
      drawBorder(upOut, rect, size, border, light, dark, style, dash);
      // upStream is taken before the mark is appended and becomes the Off normal state. upOut
      // keeps growing and later becomes the on state.
      PdfKey upStream = upOut.toByteString();
      // For the pressed look, BEVELED swaps its shades so the lit edge turns dark. INSET uses
      // black on the top-left band and white on the bottom-right band.
      switch (style)
      {
         case BEVELED:
            DeviceColor tmp = light;
            light = dark;
            dark = tmp;
            break;
         case INSET:
            light = DeviceColor.gray(0);
            dark = DeviceColor.gray(1);
            break;
         default:
            break;
      }
      // Down (pressed): slightly darkened background.
      PdfStringBuilder downOut = new PdfStringBuilder();
      // The pressed frame reuses the same border colour and width, with the adjusted shades from
      // the switch above.
      fillRect(downOut, rect, bg.subtract(0.25F));
      drawBorder(downOut, rect, size, border, light, dark, style, dash);
      PdfKey downStream = downOut.toByteString();

      // The same mark goes into both on states. The Off streams captured earlier never receive it.
      drawMark(upOut, inner, mark, fill);
      drawMark(downOut, inner, mark, fill);

      // Stores in the order N on, N Off, D on, D Off. Each call reuses or creates the stream at
      // that path and replaces its content, so painting again overwrites earlier output.
      button.storeAppearance(NORMAL_KEY, upOut.toByteString(), button.caption());
      button.storeAppearance(NORMAL_KEY, upStream, OFF_KEY);
      button.storeAppearance(DOWN_KEY, downOut.toByteString(), button.caption());
      button.storeAppearance(DOWN_KEY, downStream, OFF_KEY);
   }

   private static void paintRadio(ButtonAppearance button)
   {
      // Follows the same flow as paintCheck, but a CIRCLE mark swaps the rectangular background
      // and frame for a circle inside the widget. Any other mark keeps the rectangular frame.
      AppearanceCharacteristics ac = button.characteristics();
      DeviceColor bg = ac.getColor(BG_KEY);
      DeviceColor border = ac.getColor(BC_KEY);
      float size = button.borderWidth();
      int[] dash = { 3, 0, 0 };
      DeviceColor light = new DeviceColor();
      DeviceColor dark = new DeviceColor();
      BorderStyle style = button.borderStyle();
      switch (style)
      {
         case DASH:
            dash = new int[] { 3, 3, 0 };
            break;
         case BEVELED:
            size *= 2;
            light = DeviceColor.gray(1);
            dark = bg.divide(2);
            break;
         case INSET:
            size *= 2;
            light = DeviceColor.gray(0.5F);
            dark = DeviceColor.gray(0.75F);
            break;
         default:
            break;
      }

      FloatRect2 rect = button.rect();
      FloatRect2 inner = rect.shrinkToEmpty(size, size);
      DeviceColor fill = button.defaultAppearance().parseColor();
      if (fill == null)
      {
         fill = new DeviceColor();
      }
      MarkStyle mark = markStyleOf(ac.getString(CA_KEY)).orElse(MarkStyle.CIRCLE);
      // The circle uses the centered square of the widget, inset by 1 on each side, so its stroke
      // does not touch the widget edge.
      FloatRect2 circle = rect.centeredSquare().shrinkToEmpty(1, 1);

      // Normal (up).
      PdfStringBuilder upOut = new PdfStringBuilder();
      if (mark == MarkStyle.CIRCLE)
      {
         // For a round beveled border, the dark shade is the background darkened by 0.25 rather
         // than halved. INSET restates its default greys here.
         if (style == BorderStyle.BEVELED)
         {
            light = DeviceColor.gray(1);
            dark = bg.subtract(0.25F);
         }
         else if (style == BorderStyle.INSET)
         {
            light = DeviceColor.gray(0.5F);
            dark = DeviceColor.gray(0.75F);
         }
         fillOval(upOut, circle, bg);
         drawRoundBorder(upOut, circle, size, border, light, dark, style, dash);
      }
      else
      {
         fillRect(upOut, rect, bg);
         drawBorder(upOut, rect, size, border, light, dark, style, dash);
      }
      PdfKey upStream = upOut.toByteString();

      // These down shades serve the rectangular case; the circle case below sets its own down
      // shades.
      switch (style)
      {
         case BEVELED:
            DeviceColor tmp = light;
            light = dark;
            dark = tmp;
            break;
         case INSET:
            light = DeviceColor.gray(0);
            dark = DeviceColor.gray(1);
            break;
         default:
            break;
      }
      // Down (pressed): swaps the shades for beveled; darkened bg for circle.
      PdfStringBuilder downOut = new PdfStringBuilder();
      if (mark == MarkStyle.CIRCLE)
      {
         DeviceColor bgDown = bg.subtract(0.25F);
         // A pressed round beveled button shows the press only through its shades. Light becomes
         // the darkened background, dark becomes white, and the background itself stays
         // undarkened; every other style darkens the background by 0.25.
         if (style == BorderStyle.BEVELED)
         {
            light = bg.subtract(0.25F);
            dark = DeviceColor.gray(1);
            bgDown = bg;
         }
         else if (style == BorderStyle.INSET)
         {
            light = DeviceColor.gray(0);
            dark = DeviceColor.gray(1);
         }
         fillOval(downOut, circle, bgDown);
         drawRoundBorder(downOut, circle, size, border, light, dark, style, dash);
      }
      else
      {
         fillRect(downOut, rect, bg.subtract(0.25F));
         drawBorder(downOut, rect, size, border, light, dark, style, dash);
      }
      PdfKey downStream = downOut.toByteString();

      // The mark is drawn once and appended to both on states.
      PdfStringBuilder markOut = new PdfStringBuilder();
      // drawMarkScaled draws the CIRCLE dot at half the square instead of two thirds, and draws
      // other marks as drawMark does. The mark is built once, so both on states carry identical
      // mark operators.
      drawMarkScaled(markOut, inner, mark, fill);
      upOut.appendString(markOut.toByteString());
      downOut.appendString(markOut.toByteString());

      button.storeAppearance(NORMAL_KEY, upOut.toByteString(), button.caption());
      button.storeAppearance(NORMAL_KEY, upStream, OFF_KEY);
      button.storeAppearance(DOWN_KEY, downOut.toByteString(), button.caption());
      button.storeAppearance(DOWN_KEY, downStream, OFF_KEY);
   }

   static DefaultAppearance getDefaultAppearance(CoreDocument document, PdfDictionary dict)
   {
      // Looks up DA in order: the dictionary's own DA, then an inherited DA found by
      // FormField.findAttribute, then the document's AcroForm DA. With no AcroForm the
      // DefaultAppearance is built from an empty key.
      if (dict.hasKey(DA_KEY))
      {
         return new DefaultAppearance(dict.getName(DA_KEY));
      }
      PdfObject inherited = FormField.findAttribute(dict, DA_KEY);
      if (inherited != null)
      {
         return new DefaultAppearance(inherited.getBytes());
      }
      PdfDictionary acroForm = getAcroForm(document);
      return new DefaultAppearance(acroForm != null ? acroForm.getName(DA_KEY) : PdfKey.EMPTY);
   }

   /** Synthesizes a push button's normal, rollover and down appearance streams. */
   public static void drawPushButton(CoreDocument document, PdfDictionary dict)
   {
      // A widget with zero width or height returns before AP is touched, so any existing
      // appearances stay as they are.
      FloatRect2 rect = dict.getRectangle(RECT_KEY).normalize();
      if (rect.getWidth() <= 0 || rect.getHeight() <= 0)
      {
         return;
      }

      // Resolve characteristics and defaults.
      AppearanceCharacteristics ac = new AppearanceCharacteristics(dict.getDictionary(MK_KEY));
      DeviceColor bg = ac.getColor(BG_KEY);
      DeviceColor border = ac.getColor(BC_KEY);
      // The border size follows the same style rules as the check box: doubled for BEVELED and
      // INSET, with a 3-on 3-off dash for DASH.
      float size = WidgetAnnotation.borderWidthOf(dict);
      BorderStyle style = WidgetAnnotation.borderStyleOf(dict);
      int[] dash = { 3, 0, 0 };
      DeviceColor light = new DeviceColor();
      DeviceColor dark = new DeviceColor();
      switch (style)
      {
         case DASH:
            dash = new int[] { 3, 3, 0 };
            break;
         case BEVELED:
            size *= 2;
            light = DeviceColor.gray(1);
            dark = bg.divide(2);
            break;
         case INSET:
            size *= 2;
            light = DeviceColor.gray(0.5F);
            dark = DeviceColor.gray(0.75F);
            break;
         default:
            break;
      }
      // Each caption and image is read only when its MK key is present. A missing caption becomes
      // empty text and a missing image becomes null, and the rollover and down fallbacks below
      // test for exactly these values.
      Chars normalCaption = ac.hasKey(CA_KEY) ? ac.getString(CA_KEY) : Chars.EMPTY;
      Chars rollCaption = ac.hasKey(RC_KEY) ? ac.getString(RC_KEY) : Chars.EMPTY;
      Chars altCaption = ac.hasKey(AC_KEY) ? ac.getString(AC_KEY) : Chars.EMPTY;
      PdfStream normalImage = ac.hasKey(I_KEY) ? ac.getStream(I_KEY) : null;
      PdfStream rollImage = ac.hasKey(RI_KEY) ? ac.getStream(RI_KEY) : null;
      PdfStream altImage = ac.hasKey(IX_KEY) ? ac.getStream(IX_KEY) : null;
      // Each state image gets its own /Name tag (ImgA normal, ImgB rollover, ImgC down) unless it
      // already has one. buildImageStream and registerImage skip an image whose name is empty.
      tagImage(normalImage, "ImgA");
      tagImage(rollImage, "ImgB");
      tagImage(altImage, "ImgC");

      // The form is drawn in its own space starting at (0,0). For example, Rect 100,200,180,230
      // gives bounds 0,0,80,30, which matches the BBox that createFormXObject writes.
      FloatRect2 bounds = new FloatRect2(0, 0, rect.getWidth(), rect.getHeight());
      BorderSpec spec = new BorderSpec(bg, border, size, style, dash, light, dark);
      CaptionLayout layout = captionLayoutOf(ac.getCaptionPosition());
      IconFit iconFit = ac.getIconFit();
      // Returns null when there would be no visible background, border, caption or image. In that
      // case the method returns before any AP dictionary is created.
      PdfObject normal = buildButtonStream(
         document, dict, rect, bounds, spec, layout, iconFit, normalCaption, normalImage);
      if (normal == null)
      {
         return;
      }

      // Ensure and fill the AP dictionary.
      PdfObject apObj = dict.get(AP_KEY);
      // An existing AP is reused only if it resolves to a dictionary; otherwise a new dictionary
      // replaces the entry.
      PdfDictionary ap = apObj != null ? apObj.asDictionary() : null;
      if (ap == null)
      {
         ap = new PdfDictionary();
         dict.put(AP_KEY, ap);
      }
      ap.put(NORMAL_KEY, normal);
      // Highlight modes other than P or T keep only the normal appearance, and stale D and R
      // entries from earlier runs are removed.
      if (!isPushCaption(dict))
      {
         ap.remove(DOWN_KEY);
         ap.remove(R_KEY);
         return;
      }

      // Rollover and down appearances fall back to the normal caption and image.
      if (rollCaption.isEmpty() && rollImage == null)
      {
         rollCaption = normalCaption;
         rollImage = normalImage;
      }
      PdfObject rollover = buildButtonStream(
         document, dict, rect, bounds, spec, layout, iconFit, rollCaption, rollImage);
      if (rollover != null)
      {
         ap.put(R_KEY, rollover);
      }
      else
      {
         ap.remove(R_KEY);
      }

      // The down state follows the same both-missing rule, using the IX image and the AC caption.
      if (altCaption.isEmpty() && altImage == null)
      {
         altCaption = normalCaption;
         altImage = normalImage;
      }
      // The pressed border swaps the beveled shades, or uses black and white for INSET; the border
      // width and dash stay the same.
      BorderSpec downSpec = spec;
      switch (style)
      {
         case BEVELED:
            downSpec = spec.withShades(spec.darkShade(), spec.lightShade());
            break;
         case INSET:
            downSpec = spec.withShades(DeviceColor.gray(0), DeviceColor.gray(1));
            break;
         default:
            downSpec = spec;
            break;
      }
      // withBackgroundColor also darkens the down background by 0.25, so a pressed button differs
      // from normal even without shaded borders.
      PdfObject alt = buildButtonStream(
         document,
         dict,
         rect,
         bounds,
         downSpec.withBackgroundColor(bg.subtract(0.25F)),
         layout,
         iconFit,
         altCaption,
         altImage);
      // A null result means nothing visible, and it also removes any D entry left from an earlier
      // run.
      if (alt != null)
      {
         ap.put(DOWN_KEY, alt);
      }
      else
      {
         ap.remove(DOWN_KEY);
      }
   }

   /**
    * Immutable bundle of drawBorder's inputs plus the fill colour. The with-methods return changed
    * copies, so building the down state leaves the normal spec intact. The copies share the same
    * dashPattern array.
    */
   record BorderSpec(
      DeviceColor backgroundColor,
      DeviceColor borderColor,
      float borderWidth,
      BorderStyle borderStyle,
      int[] dashPattern,
      DeviceColor lightShade,
      DeviceColor darkShade)
   {
      BorderSpec withShades(DeviceColor light, DeviceColor dark)
      {
         return new BorderSpec(backgroundColor, borderColor, borderWidth, borderStyle, dashPattern, light, dark);
      }

      BorderSpec withBackgroundColor(DeviceColor bg)
      {
         return new BorderSpec(bg, borderColor, borderWidth, borderStyle, dashPattern, lightShade, darkShade);
      }
   }

   // Builds one push-button state form: background and border, then the icon and the caption
   // clipped to the content box. Returns null when nothing visible would be drawn.
   private static PdfObject buildButtonStream(
      CoreDocument document,
      PdfDictionary dict,
      FloatRect2 rect,
      FloatRect2 bounds,
      BorderSpec spec,
      CaptionLayout layout,
      IconFit iconFit,
      Chars caption,
      PdfStream image)
   {
      PdfStringBuilder content = new PdfStringBuilder();
      // Background and border are painted over the full bounds before the clipped icon and
      // caption.
      fillRect(content, bounds, spec.backgroundColor());
      drawBorder(
         content,
         bounds,
         spec.borderWidth(),
         spec.borderColor(),
         spec.lightShade(),
         spec.darkShade(),
         spec.borderStyle(),
         spec.dashPattern());
      // The content box is the full bounds when the icon fit asks for it; otherwise it is the
      // bounds deflated by the border width.
      FloatRect2 inner = iconFit.isFullBounds() ? bounds : bounds.deflate(spec.borderWidth(), spec.borderWidth());
      // Each state gets its own resources dictionary. Entries are added only for an image or
      // caption that was actually drawn.
      PdfDictionary resources = new PdfDictionary();
      XObjectAttributes icon = image != null ? new XObjectAttributes(image) : null;
      CaptionInfo info = createCaption(document, dict, caption, inner);
      // With no caption, a font size of 0 and an empty text box are passed. An auto-sized caption
      // also reports size 0, which selects the fixed-thirds split in layoutCaption.
      RectPair boxes = layoutCaption(
         layout,
         inner,
         icon != null,
         info != null ? info.fontSize() : 0.0F,
         info != null ? info.bounds() : FloatRect2.EMPTY);
      PdfStringBuilder body = new PdfStringBuilder();
      boolean drewImage = false;
      // An empty icon box means the layout gave all the space to the caption, so the icon is
      // skipped.
      if (icon != null && !boxes.second().isEmpty())
      {
         PdfKey imageStream = buildImageStream(iconFit, icon, boxes.second());
         if (imageStream.length() > 0)
         {
            body.appendString(imageStream);
            registerImage(document, resources, icon);
            drewImage = true;
         }
      }
      boolean drewCaption = false;
      if (info != null && !boxes.first().isEmpty())
      {
         drewCaption = appendCaptionText(document, body, boxes.first(), resources, info);
      }
      // The icon and caption are clipped to the content box so they cannot paint over the border.
      // The q/Q pair limits the clip to this block.
      if (body.length() > 0)
      {
         content.appendAscii("q\n");
         rectPath(content, inner);
         content.appendAscii("W n\n");
         content.appendString(body.toByteString());
         content.appendAscii("Q\n");
      }
      // Decides visibility: the form is dropped only when the background is transparent, the
      // border has zero width or a transparent colour, and neither text nor image was emitted.
      boolean hasBackground = spec.backgroundColor().colorSpace != DeviceColor.ColorSpace.TRANSPARENT;
      boolean hasBorder =
         spec.borderWidth() > 0 && spec.borderColor().colorSpace != DeviceColor.ColorSpace.TRANSPARENT;
      if (!hasBackground && !hasBorder && !drewCaption && !drewImage)
      {
         return null;
      }
      return createFormXObject(document, content.toByteString(), rect, resources);
   }

   private static boolean isPushCaption(PdfDictionary dict)
   {
      // True only for a one-byte H name equal to P or T. Any longer or different value turns off
      // the rollover and down appearances.
      PdfKey bits = dict.getName(H_KEY);
      return bits.length() == 1 && (bits.byteAt(0) == 'P' || bits.byteAt(0) == 'T');
   }

   /**
    * Holds a caption that is already shaped. layout is kept so appendCaptionText can lay it out
    * again once the box is known. fontSize is the DA size, which is 0 when auto-sized. fontName
    * and fontObjectNumber build the Font resource entry.
    */
   record CaptionInfo(LayoutHost layout, FloatRect2 bounds, float fontSize, DeviceColor textColor, PdfKey fontName, int fontObjectNumber)
   {
   }

   // Shapes the push-button caption once; the box is set later when it is drawn.
   private static CaptionInfo createCaption(
      CoreDocument document, PdfDictionary dict, Chars text, FloatRect2 bounds)
   {
      // Returns null, meaning no caption, when the text is empty or the content box has no area.
      if (text.isEmpty() || bounds.getWidth() <= 0 || bounds.getHeight() <= 0)
      {
         return null;
      }
      DefaultAppearance da = getDefaultAppearance(document, dict);
      // Returns null when DA names no font or the field font cannot be resolved; the button is
      // then drawn without a caption.
      DefaultAppearance.FontAndSize fs = da.parseFont();
      if (fs == null)
      {
         return null;
      }
      AnnotationAppearances2.FontRef fontRef =
         AnnotationAppearances2.resolveFieldAppearance(document, dict, fs.getFontName());
      if (fontRef == null)
      {
         return null;
      }
      // The caption layout is single-line without wrapping, so a long caption stays on one line
      // and is cut by the clip.
      LayoutHost layout = new LayoutHost(new LayoutHost.FontAdapter(new FontMap(document, null, fontRef.font(), fontRef.resourceName())));
      layout.setAlignment(1);
      layout.setVerticalAlign(1);
      layout.setMultiline(false);
      layout.setWordWrap(false);
      // A DA size of zero turns on auto-sizing instead of a fixed font size.
      if (fs.getSize() == 0)
      {
         // A zero size selects auto-sizing.
         layout.setAutoSize(true);
      }
      else
      {
         layout.setFontSize(fs.getSize());
      }
      // Laying out once here makes the text bounds available for layoutCaption before the caption
      // box is chosen.
      layout.beginLayout();
      layout.setText(text);
      layout.endLayout();
      DeviceColor color = da.parseColor();
      return new CaptionInfo(
         layout,
         layout.getBounds(),
         fs.getSize(),
         color != null ? color : DeviceColor.gray(0),
         fontRef.resourceName(),
         fontRef.fontDict().getObjectNumber());
   }

   private static boolean appendCaptionText(
      CoreDocument document, PdfStringBuilder out, FloatRect2 rect, PdfDictionary dict, CaptionInfo info)
   {
      // A caption box with no area draws nothing and adds no font resource.
      if (rect.getWidth() <= 0 || rect.getHeight() <= 0)
      {
         return false;
      }
      LayoutHost layout = info.layout();
      // The box is set now and endLayout runs again, so glyph positions fit the chosen caption box
      // rather than the earlier measurement.
      layout.setBounds(rect);
      layout.endLayout();
      // Glyphs are combined into runs, and the null mask character leaves them unmasked.
      PdfKey text = textStream(layout, PointF.ORIGIN, true, '\0');
      if (text.length() == 0)
      {
         return false;
      }
      out.appendAscii("BT\n");
      setFillColorFor(out, info.textColor());
      out.appendString(text).appendAscii("ET\n");
      // The Font entry is added only after text was emitted. It points to the field font by object
      // number, and an existing Font dictionary is extended rather than replaced.
      PdfDictionary fonts = dict.getDictionary(FONT_KEY);
      if (fonts == null)
      {
         fonts = new PdfDictionary();
         dict.put(FONT_KEY, fonts);
      }
      fonts.put(info.fontName(), new PdfReference(document.getObjectStore(), info.fontObjectNumber()));
      return true;
   }

   /**
    * Describes where the caption and the icon go inside the content box. layoutCaption turns each
    * value into a caption box and an icon box.
    */
   enum CaptionLayout
   {
      LABEL,
      ICON,
      ICON_TOP_LABEL_BOTTOM,
      ICON_BOTTOM_LABEL_TOP,
      ICON_LEFT_LABEL_RIGHT,
      ICON_RIGHT_LABEL_LEFT,
      LABEL_OVER_ICON,
   }

   private static CaptionLayout captionLayoutOf(AppearanceCharacteristics.CaptionPosition position)
   {
      CaptionLayout layout;
      // BELOW puts the icon on top and the label underneath, ABOVE the reverse, and RIGHT and LEFT
      // name where the label goes. Any other position, including caption-only, uses LABEL.
      switch (position)
      {
         case ICON:
            layout = CaptionLayout.ICON;
            break;
         case BELOW:
            layout = CaptionLayout.ICON_TOP_LABEL_BOTTOM;
            break;
         case ABOVE:
            layout = CaptionLayout.ICON_BOTTOM_LABEL_TOP;
            break;
         case RIGHT:
            layout = CaptionLayout.ICON_LEFT_LABEL_RIGHT;
            break;
         case LEFT:
            layout = CaptionLayout.ICON_RIGHT_LABEL_LEFT;
            break;
         case OVERLAID:
            layout = CaptionLayout.LABEL_OVER_ICON;
            break;
         default:
            layout = CaptionLayout.LABEL;
            break;
      }
      return layout;
   }

   /** Caption box first, icon box second. */
   record RectPair(FloatRect2 first, FloatRect2 second)
   {
   }

   /**
    * Splits the content box into a caption box and an icon box for the given layout. A box that is
    * not used stays FloatRect2.EMPTY, and callers skip drawing into an empty box.
    */
   private static RectPair layoutCaption(
      CaptionLayout layout, FloatRect2 rect, boolean hasIcon, float fontSize, FloatRect2 textBox)
   {
      // Each split has two modes. Size 0 (auto-size) divides the box in fixed thirds; a fixed size
      // gives the caption exactly its measured text box. If the text does not fit, the caption
      // takes the whole box and the icon box stays EMPTY.
      final float oneThird = 1.0F / 3;
      FloatRect2 labelRect = FloatRect2.EMPTY;
      FloatRect2 iconRect = FloatRect2.EMPTY;
      switch (layout)
      {
         case LABEL:
            labelRect = rect;
            break;
         case ICON:
            iconRect = rect;
            break;
         case ICON_TOP_LABEL_BOTTOM:
            if (hasIcon)
            {
               // For example, a content box 90 high gives a label box from 0 to 30 and an icon box
               // from 30 to 90.
               if (Numbers.isZero(fontSize))
               {
                  float h = rect.getHeight();
                  labelRect = new FloatRect2(rect.getLeft(), rect.getBottom(), rect.getRight(), rect.getBottom() + h * oneThird);
                  iconRect = new FloatRect2(rect.getLeft(), labelRect.getTop(), rect.getRight(), rect.getTop());
               }
               else
               {
                  float h = textBox.getHeight();
                  // For example, text 12 high in a box 40 high gives a label box from 0 to 12 and
                  // an icon box from 12 to 40. If the text is taller than the box, the label
                  // covers everything and no icon is drawn.
                  if (rect.getBottom() + h > rect.getTop())
                  {
                     labelRect = rect;
                  }
                  else
                  {
                     labelRect = new FloatRect2(rect.getLeft(), rect.getBottom(), rect.getRight(), rect.getBottom() + h);
                     iconRect = new FloatRect2(rect.getLeft(), labelRect.getTop(), rect.getRight(), rect.getTop());
                  }
               }
            }
            else
            {
               labelRect = rect;
            }
            break;
         case ICON_BOTTOM_LABEL_TOP:
            if (hasIcon)
            {
               if (Numbers.isZero(fontSize))
               {
                  float h = rect.getHeight();
                  // This mirrors the case above: the label takes the top third. In a box 90 high
                  // the label spans 60 to 90 and the icon spans 0 to 60.
                  labelRect = new FloatRect2(rect.getLeft(), rect.getTop() - h * oneThird, rect.getRight(), rect.getTop());
                  iconRect = new FloatRect2(rect.getLeft(), rect.getBottom(), rect.getRight(), labelRect.getBottom());
               }
               else
               {
                  float h = textBox.getHeight();
                  if (rect.getBottom() + h > rect.getTop())
                  {
                     labelRect = rect;
                  }
                  else
                  {
                     labelRect = new FloatRect2(rect.getLeft(), rect.getTop() - h, rect.getRight(), rect.getTop());
                     iconRect = new FloatRect2(rect.getLeft(), rect.getBottom(), rect.getRight(), labelRect.getBottom());
                  }
               }
            }
            else
            {
               labelRect = rect;
            }
            break;
         case ICON_LEFT_LABEL_RIGHT:
            if (hasIcon)
            {
               if (Numbers.isZero(fontSize))
               {
                  float w = rect.getRight() - rect.getLeft();
                  // For example, with a box 90 wide, text 20 wide gets the right third (60 to 90);
                  // text 50 wide gets 40 to 90; text 90 or wider takes the whole box and hides the
                  // icon.
                  if (textBox.getWidth() < w * oneThird)
                  {
                     labelRect = new FloatRect2(rect.getRight() - w * oneThird, rect.getBottom(), rect.getRight(), rect.getTop());
                     iconRect = new FloatRect2(rect.getLeft(), rect.getBottom(), labelRect.getLeft(), rect.getTop());
                  }
                  else if (textBox.getWidth() < w)
                  {
                     labelRect = new FloatRect2(rect.getRight() - textBox.getWidth(), rect.getBottom(), rect.getRight(), rect.getTop());
                     iconRect = new FloatRect2(rect.getLeft(), rect.getBottom(), labelRect.getLeft(), rect.getTop());
                  }
                  else
                  {
                     labelRect = rect;
                  }
               }
               else
               {
                  float w = textBox.getWidth();
                  // A fixed-size label takes exactly its text width at the right edge, and the
                  // icon fills what remains on the left.
                  if (rect.getLeft() + w > rect.getRight())
                  {
                     labelRect = rect;
                  }
                  else
                  {
                     labelRect = new FloatRect2(rect.getRight() - w, rect.getBottom(), rect.getRight(), rect.getTop());
                     iconRect = new FloatRect2(rect.getLeft(), rect.getBottom(), labelRect.getLeft(), rect.getTop());
                  }
               }
            }
            else
            {
               labelRect = rect;
            }
            break;
         case ICON_RIGHT_LABEL_LEFT:
            if (hasIcon)
            {
               if (Numbers.isZero(fontSize))
               {
                  float w = rect.getRight() - rect.getLeft();
                  if (textBox.getWidth() < w * oneThird)
                  {
                     // This mirrors the case above: the label sits at the left edge and the icon
                     // takes the area to its right.
                     labelRect = new FloatRect2(rect.getLeft(), rect.getBottom(), rect.getLeft() + w * oneThird, rect.getTop());
                     iconRect = new FloatRect2(labelRect.getRight(), rect.getBottom(), rect.getRight(), rect.getTop());
                  }
                  else if (textBox.getWidth() < w)
                  {
                     labelRect = new FloatRect2(rect.getLeft(), rect.getBottom(), rect.getLeft() + textBox.getWidth(), rect.getTop());
                     iconRect = new FloatRect2(labelRect.getRight(), rect.getBottom(), rect.getRight(), rect.getTop());
                  }
                  else
                  {
                     labelRect = rect;
                  }
               }
               else
               {
                  float w = textBox.getWidth();
                  if (rect.getLeft() + w > rect.getRight())
                  {
                     labelRect = rect;
                  }
                  else
                  {
                     labelRect = new FloatRect2(rect.getLeft(), rect.getBottom(), rect.getLeft() + w, rect.getTop());
                     iconRect = new FloatRect2(labelRect.getRight(), rect.getBottom(), rect.getRight(), rect.getTop());
                  }
               }
            }
            else
            {
               labelRect = rect;
            }
            break;
         case LABEL_OVER_ICON:
            // The caption is drawn over the icon in the same box. The icon is emitted first, so
            // the text paints on top of it.
            labelRect = rect;
            iconRect = rect;
            break;
      }
      return new RectPair(labelRect, iconRect);
   }

   private static PdfKey buildImageStream(IconFit iconFit, XObjectAttributes xobj, FloatRect2 rect)
   {
      // Returns no operators when the image is missing, the icon box has no area, or the image has
      // no name. buildButtonStream then neither draws nor registers it.
      if (xobj == null || rect.getWidth() <= 0 || rect.getHeight() <= 0)
      {
         return PdfKey.EMPTY;
      }
      PdfKey name = xobj.getName();
      if (name.isEmpty())
      {
         return PdfKey.EMPTY;
      }
      Dimension box = xobj.getBoundingBox();
      FloatPair dims = new FloatPair(box.width(), box.height());
      // The inverse of the image's own matrix is applied last. This cancels that matrix, so the
      // IconFit scale acts on the raw bounding box.
      Matrix imageMatrix = xobj.getMatrix().invert();

      // IconFit turns the bounding-box size and the icon box into x and y scale factors and an
      // offset within the box.
      VectorF scale = iconFit.computeScale(dims, rect);
      VectorF offset = iconFit.computeOffset(dims, scale, rect);

      // Clip to the icon box, place and scale the image, then draw it.
      PdfStringBuilder out = new PdfStringBuilder();
      out.appendAscii("q\n");
      rectPath(out, rect);
      out.appendAscii("W n\n");
      // The first cm moves to the icon box corner plus the fit offset and scales. PDF concatenates
      // cm matrices, so the inverse matrix written next is applied to the image first.
      FloatFormatter.writeMatrix(
            out,
            new Matrix(scale.getX(), 0, 0, scale.getY(), rect.getLeft() + offset.getX(), rect.getBottom() + offset.getY()))
         .appendAscii(" cm\n");
      FloatFormatter.writeMatrix(out, imageMatrix).appendAscii(" cm\n");
      // Colours and line width are reset to black and 1 before Do, so the image form does not pick
      // up the caption or border state.
      out.appendAscii("0 g 0 G 1 w /").appendString(name).appendAscii(" Do\n");
      out.appendAscii("Q\n");
      return out.toByteString();
   }

   private static void registerImage(CoreDocument document, PdfDictionary dict, XObjectAttributes xobj)
   {
      PdfKey name = xobj.getName();
      if (name.isEmpty())
      {
         return;
      }
      PdfDictionary xobjects = dict.getDictionary(XOBJECT_KEY);
      if (xobjects == null)
      {
         xobjects = new PdfDictionary();
         dict.put(XOBJECT_KEY, xobjects);
      }
      int objectNumber = xobj.getStream().getObjectNumber();
      // An image that is not yet an indirect object (object number 0 or less) is added to the
      // object store so the resource can reference it.
      if (objectNumber <= 0)
      {
         objectNumber = document.getObjectStore().addIndirect(xobj.getStream());
      }
      // The XObject entry uses the same name that buildImageStream wrote in its Do operator.
      xobjects.put(name, new PdfReference(document.getObjectStore(), objectNumber));
   }

   private static void tagImage(PdfStream stream, String tag)
   {
      if (stream == null)
      {
         return;
      }
      // Gives the state image a /Name when it has none.
      PdfDictionary dict = stream.getDictionary();
      // A stream without a dictionary, or one that already has a /Name, is left unchanged.
      if (dict == null || dict.hasKey(NAME_KEY))
      {
         return;
      }
      dict.put(NAME_KEY, new PdfHexString(PdfKey.of(tag)));
   }

   // Builds the BT/ET body of laid-out text. With combineRuns, consecutive glyphs of a
   // segment are joined into one Tj; otherwise every run is positioned and shown on its own.
   private static PdfKey textStream(
      LayoutHost layout, PointF origin, boolean combineRuns, char mask)
   {
      // Reads the laid-out runs from the start. pen tracks the text position since BT, because Td
      // moves relative to it. lastFont starts at -1 so the first glyph always triggers a Tf.
      LayoutHost.RunCursor it = layout.getRuns();
      it.seek(0);
      PdfStringBuilder out = new PdfStringBuilder();
      int lastFont = -1;
      PointF pen = PointF.ORIGIN;
      Position lastPos = new Position();
      PdfStringBuilder run = new PdfStringBuilder();
      while (it.hasNext())
      {
         Position pos = it.current();
         GlyphInfo tr = new GlyphInfo();
         boolean hasRun = it.nextGlyph(tr);
         // Word-space glyphs, and every glyph when combineRuns is off, take the else branch. There
         // each glyph is flushed, positioned and shown with its own Tj.
         if (combineRuns && (!hasRun || !tr.wordSpace))
         {
            PointF next = null;
            // A change of cursor position starts a new segment. The pending run is flushed first
            // so its glyphs keep their earlier position.
            if (pos.compareTo(lastPos) != 0)
            {
               // A new segment: reposition before its text.
               flushRun(out, run);
               if (hasRun)
               {
                  next = tr.position.add(origin);
               }
               else
               {
                  // A segment with no glyph still moves the pen to the alignment point reported by
                  // nextState.
                  LayoutState lsState = new LayoutState();
                  if (it.nextState(lsState))
                  {
                     next = lsState.alignment.add(origin);
                  }
               }
            }
            else if (run.length() == 0 && hasRun)
            {
               next = tr.position.add(origin);
            }
            // Td is written only for an actual move. For example, pen (0,0) and next (2,14) write
            // 2 14 Td, and pen becomes (2,14).
            if (next != null && (next.getX() != pen.getX() || next.getY() != pen.getY()))
            {
               moveText(out, next.getX() - pen.getX(), next.getY() - pen.getY());
               pen = next;
            }
            if (hasRun)
            {
               // A font change flushes first, so earlier glyphs stay in the old font's Tj.
               if (tr.fontIndex != lastFont)
               {
                  flushRun(out, run);
                  setFont(out, layout.getAdapter().fontProvider(), tr.fontIndex, tr.fontSize);
                  lastFont = tr.fontIndex;
               }
               // The mask character is passed to glyphOperand together with the current font and
               // glyph code. Callers without a password pass '\0'.
               run.appendString(AnnotationAppearances2.glyphOperand(layout.getAdapter().fontProvider(), lastFont, tr.code, mask));
            }
            lastPos = pos;
         }
         else
         {
            // One showText per run, each with its own position.
            flushRun(out, run);
            if (hasRun)
            {
               PointF next = tr.position.add(origin);
               if (next.getX() != pen.getX() || next.getY() != pen.getY())
               {
                  moveText(out, next.getX() - pen.getX(), next.getY() - pen.getY());
                  pen = next;
               }
               if (tr.fontIndex != lastFont)
               {
                  setFont(out, layout.getAdapter().fontProvider(), tr.fontIndex, tr.fontSize);
                  lastFont = tr.fontIndex;
               }
               PdfStringBuilder glyph = new PdfStringBuilder();
               glyph.appendString(AnnotationAppearances2.glyphOperand(layout.getAdapter().fontProvider(), lastFont, tr.code, mask));
               flushRun(out, glyph);
            }
            lastPos = pos;
         }
      }
      // Flushes the last combined run, which no later segment or font change would otherwise emit.
      flushRun(out, run);
      return out.toByteString();
   }

   private static void flushRun(PdfStringBuilder out, PdfStringBuilder run)
   {
      // An empty run writes nothing, so callers can flush at any segment or font boundary without
      // emitting an empty Tj.
      if (run.length() == 0)
      {
         return;
      }
      out.appendString(FilterChain.encodeText(run.toByteString().view())).appendAscii(" Tj\n");
      run.clear();
   }

   private static void setFont(PdfStringBuilder out, FontProvider fonts, int index, float size)
   {
      // Writes nothing when there is no provider, the size is 0 or less, or the font has no name;
      // the previous font stays active.
      if (fonts == null || size <= 0)
      {
         return;
      }
      PdfKey fontName = fonts.getFontName(index);
      if (fontName.isEmpty())
      {
         return;
      }
      out.appendAscii("/").appendString(fontName).appendAscii(" ");
      appendNumber(out, size).appendAscii(" Tf\n");
   }

   private static void moveText(PdfStringBuilder out, float x, float y)
   {
      // Td offsets are relative, so callers pass the difference between the new position and pen.
      FloatFormatter.writeSize(out, new PointF(x, y)).appendAscii(" Td\n");
   }

   private static PdfDictionary getAcroForm(CoreDocument document)
   {
      // Returns null when the document has no root dictionary or the root has no AcroForm
      // dictionary.
      PdfDictionary root = document.getRootDictionary();
      return root != null ? root.getDictionary(PdfKey.of("AcroForm")) : null;
   }

   // ---- Text, list and combo appearances ------------------------------------------------------

   private static final PdfKey FORM_NORMAL_KEY = PdfKey.of("N");
   /**
    * Keys for the form stream dictionary that storeForm creates or updates.
    */
   private static final PdfKey TYPE_KEY = PdfKey.of("Type");
   private static final PdfKey SUBTYPE_KEY = PdfKey.of("Subtype");
   private static final PdfKey FORMTYPE_KEY = PdfKey.of("FormType");
   private static final PdfKey RESOURCES_KEY = PdfKey.of("Resources");
   private static final PdfKey MATRIX_KEY = PdfKey.of("Matrix");
   private static final PdfKey BBOX_KEY = PdfKey.of("BBox");

   /**
    * Synthesizes and stores the combo-box normal appearance: the current value laid out beside a
    * 13-point arrow button, clipped when it overflows, over the background and border.
    *
    * @param value the text to render, or {@code null} to use the selected option or field value
    */
   public static void drawComboBox(FieldWidget formField, PdfDictionary dict, Chars value)
   {
      FormField field = formField.widget().getField();
      PdfStringBuilder out = new PdfStringBuilder();
      FloatRect2 bounds = formField.bounds();
      // A fixed 13-point strip at the right edge is the arrow button. For example, bounds 0 to 100
      // wide give a button from 87 to 100 and a text box from 0 to 87.
      FloatRect2 buttonRect =
         new FloatRect2(bounds.getRight() - 13, bounds.getBottom(), bounds.getRight(), bounds.getTop()).normalize();

      // Fonts come from the field's resources, looked up under the N key.
      AcroFormFonts fa =
         new AcroFormFonts(formField.document(), formField.fontResources(), FORM_NORMAL_KEY);
      LayoutHost layout = new LayoutHost(new LayoutHost.FontAdapter(fa));
      // The text box is the part of the widget left of the arrow button.
      FloatRect2 box = new FloatRect2(bounds.getLeft(), bounds.getBottom(), buttonRect.getLeft(), bounds.getTop()).normalize();
      layout.setBounds(box);
      layout.setVerticalAlign(1);
      float fontSize = formField.fontSize();
      // A zero font size turns on auto-sizing within the text box.
      if (Numbers.isZero(fontSize))
      {
         layout.setAutoSize(true);
      }
      else
      {
         layout.setFontSize(fontSize);
      }
      layout.beginLayout();

      Chars usedValue;
      if (value != null)
      {
         usedValue = value;
      }
      else
      {
         // With no explicit value, the display text of the first selected option is used. A
         // negative index, meaning nothing selected, falls back to the field value.
         int selected = field.getSelectedIndexAt(0);
         usedValue = selected < 0 ? field.getValue() : field.getDisplayValue(selected);
      }
      fa.setText(usedValue);
      layout.setText(usedValue);
      layout.endLayout();
      PointF origin = PointF.ORIGIN;
      FloatRect2 laid = layout.getBounds();
      PdfKey text = textStream(layout, origin, true, '\0');
      if (text.length() > 0)
      {
         // /Tx BMC and EMC mark the variable-text part of the stream. The clip below is added only
         // when the laid-out text is larger than the text box.
         out.appendAscii("/Tx BMC\n");
         out.appendAscii("q\n");
         if (laid.getWidth() > box.getWidth() || laid.getHeight() > box.getHeight())
         {
            rectPath(out, box);
            out.appendAscii("W\nn\n");
         }
         DeviceColor color = formField.textColor();
         out.appendAscii("BT\n");
         setFillColorFor(out, color);
         out.appendString(text);
         out.appendAscii("ET\n");
         out.appendAscii("Q\n");
         out.appendAscii("EMC\n");
      }

      // The arrow button is appended after the text, so it paints over any text beneath it.
      drawComboFrame(out, buttonRect);
      // Stream order is background, border, then text and arrow. The empty state name stores the
      // stream directly under N.
      writeAppearance(
         formField,
         dict,
         FORM_NORMAL_KEY,
         concatStreams(buildBackground(formField), buildBorder(formField), out.toByteString()),
         PdfKey.EMPTY);
   }

   /**
    * Synthesizes and stores the list-box normal appearance: one text row per option from the top
    * index downwards, selected rows on a blue highlight with white text, clipped to the widget.
    */
   public static void drawListBox(FieldWidget formField, PdfDictionary dict)
   {
      FormField field = formField.widget().getField();
      FloatRect2 rect = formField.bounds();
      PdfStringBuilder out = new PdfStringBuilder();

      AcroFormFonts fa =
         new AcroFormFonts(formField.document(), formField.fontResources(), FORM_NORMAL_KEY);
      LayoutHost layout = new LayoutHost(new LayoutHost.FontAdapter(fa));
      // The layout box has the widget's width and zero height. Each option is laid out alone and
      // measured, and rows are stacked by hand from y downwards.
      layout.setBounds(new FloatRect2(rect.getLeft(), 0, rect.getRight(), 0));
      float size = formField.fontSize();
      // A zero font size becomes 12 here rather than auto-sizing, so every row has a definite
      // height.
      layout.setFontSize(Numbers.isZero(size) ? 12.0F : size);
      layout.beginLayout();

      PdfStringBuilder rows = new PdfStringBuilder();
      float y = rect.getTop();
      // Options before the top index are neither collected nor drawn.
      int first = field.getTopIndex();
      int count = field.getOptionCount();
      int selectionCount = field.getSelectionCount();

      // Used glyphs over the options that will be drawn (from the top index to the end).
      WideStringBuilder labels = new WideStringBuilder();
      for (int idx = first; idx < count; idx++)
      {
         labels.appendString(field.getDisplayValue(idx));
      }
      fa.setText(labels.toText());

      for (int idx = first; idx < count; idx++)
      {
         boolean selected = false;
         // Scans the selected indices for each option. A repeated selected index still marks the
         // row only once.
         for (int s = 0; s < selectionCount; s++)
         {
            if (field.getSelectedIndexAt(s) == idx)
            {
               selected = true;
               break;
            }
         }
         layout.setText(field.getDisplayValue(idx));
         layout.endLayout();
         // For example, with y at 100 and a row height of 14, the highlight spans 86 to 100 and
         // the next row starts at 86.
         float rowHeight = layout.getBounds().getHeight();
         if (selected)
         {
            FloatRect2 highlight =
               new FloatRect2(rect.getLeft(), y - rowHeight, rect.getRight(), y);
            rows.appendAscii("q\n");
            setFillColorFor(rows, DeviceColor.rgbFromBytes(0, 51, 113));
            rectPath(rows, highlight);
            rows.appendAscii("f\n");
            rows.appendAscii("Q\n");
            rows.appendAscii("BT\n");
            setFillColorFor(rows, DeviceColor.gray(1));
            // The origin (0, y) moves the laid-out text down to its row.
            rows.appendString(textStream(layout, new PointF(0, y), true, '\0'));
            rows.appendAscii("ET\n");
         }
         else
         {
            DeviceColor color = formField.textColor();
            rows.appendAscii("BT\n");
            setFillColorFor(rows, color);
            rows.appendString(textStream(layout, new PointF(0, y), true, '\0'));
            rows.appendAscii("ET\n");
         }
         y -= rowHeight;
      }

      // Rows that run below the widget are cut by this clip, so a long list draws only the visible
      // part.
      if (rows.length() > 0)
      {
         out.appendAscii("/Tx BMC\n");
         out.appendAscii("q\n");
         // Clip to the widget rectangle.
         rectPath(out, rect);
         out.appendAscii("W\nn\n");
         out.appendString(rows.toByteString());
         out.appendAscii("Q\n");
         out.appendAscii("EMC\n");
      }

      writeAppearance(
         formField,
         dict,
         FORM_NORMAL_KEY,
         concatStreams(buildBackground(formField), buildBorder(formField), out.toByteString()),
         PdfKey.EMPTY);
   }

   /**
    * Synthesizes and stores the text-field normal appearance: the laid-out value (multiline,
    * password-masked or combed per the field flags), clipped when it overflows, and comb divider
    * lines for comb fields.
    *
    * @param value the presentation text to render, or {@code null} to use the field value
    */
   public static void drawTextField(FieldWidget formField, PdfDictionary dict, Chars value)
   {
      ButtonWidget widget = formField.widget();
      FormField field = widget.getField();
      PdfStringBuilder out = new PdfStringBuilder();
      PdfStringBuilder rows = new PdfStringBuilder();

      AcroFormFonts fa =
         new AcroFormFonts(formField.document(), formField.fontResources(), FORM_NORMAL_KEY);
      LayoutHost layout = new LayoutHost(new LayoutHost.FontAdapter(fa));
      FloatRect2 rect = formField.bounds();
      layout.setBounds(rect);
      // The widget's default font size is set first; the explicit size below replaces it, or
      // auto-sizing is switched on when the size is zero.
      layout.setFontSize(widget.getFontSizeOrDefault());

      int flags = field.getFlags();
      // Multiline flag.
      if ((flags & 0x1000) != 0)
      {
         layout.setMultiline(true);
         layout.setWordWrap(true);
      }
      else
      {
         // Vertical alignment is set only for the single-line layout.
         layout.setVerticalAlign(1);
      }
      // Password flag: every character is shown as '*'.
      int mask = 0;
      if ((flags & 0x2000) != 0)
      {
         // The mask is kept as an int and passed both to the layout and, as a char, to
         // textStream's glyph operands.
         mask = '*';
         layout.setPasswordChar((char) mask);
      }
      int maxLen = field.getMaxLen();
      // Comb flag.
      boolean combed = (flags & 0x1000000) != 0;
      float fontSize = formField.fontSize();
      if (maxLen > 0)
      {
         if (combed)
         {
            layout.setCombLength(maxLen);
            // A zero font size is fitted to the comb cells.
            if (Numbers.isZero(fontSize))
            {
               // A comb field with zero font size gets a size fitted from the first font, the
               // rectangle and the cell count, and so never auto-sizes.
               fontSize = FontAutoSize.fit(fa.getFont(0), rect, maxLen);
            }
         }
         else
         {
            // For non-comb fields, an explicit value sets the limit to its own length, so
            // caller-supplied text is never cut by MaxLen. The field value on its own still obeys
            // MaxLen.
            if (value != null)
            {
               maxLen = value.length();
            }
            layout.setMaxLength(maxLen);
         }
      }
      if (Numbers.isZero(fontSize))
      {
         layout.setAutoSize(true);
      }
      else
      {
         layout.setFontSize(fontSize);
      }
      layout.beginLayout();

      Chars usedValue = value != null ? value : field.getValue();
      // When the field is masked, the font helper never receives the real value; only the layout
      // sees it, and the layout shows the password character.
      if (mask == 0)
      {
         fa.setText(usedValue);
      }
      layout.setText(usedValue);
      layout.endLayout();
      FloatRect2 laid = layout.getBounds();
      // Comb text is not combined into runs, so each character gets its own Td into its cell.
      PdfKey text = textStream(layout, PointF.ORIGIN, !combed, (char) mask);
      if (text.length() > 0)
      {
         out.appendAscii("/Tx BMC\n");
         out.appendAscii("q\n");
         // The clip is added only on overflow, when the laid-out text is wider or taller than the
         // field rectangle.
         if (laid.getWidth() > rect.getWidth() || laid.getHeight() > rect.getHeight())
         {
            rectPath(out, rect);
            out.appendAscii("W\nn\n");
         }
         DeviceColor color = formField.textColor();
         out.appendAscii("BT\n");
         setFillColorFor(out, color);
         out.appendString(text);
         out.appendAscii("ET\n");
         out.appendAscii("Q\n");
         out.appendAscii("EMC\n");
      }

      // Comb divider lines, drawn only when the border color produces an operator.
      if (combed)
      {
         // Only DASH and SOLID borders draw dividers. The probe writes the stroke colour into a
         // scratch builder; an empty result, meaning a transparent or unsupported colour space,
         // suppresses the dividers.
         switch (formField.borderStyle())
         {
            case DASH:
            {
               PdfStringBuilder probe = new PdfStringBuilder();
               setStrokeColorFor(probe, formField.borderColor());
               if (probe.length() > 0)
               {
                  rows.appendAscii("q\n");
                  rows.appendAscii(Integer.toString(formField.borderWidth()))
                     .appendAscii(" w\n");
                  setStrokeColorFor(rows, formField.borderColor());
                  rows.appendAscii("[3 3] 0 d\n");
                  drawCombDividers(rows, rect, maxLen);
                  rows.appendAscii("Q\n");
               }
               break;
            }
            case SOLID:
            {
               PdfStringBuilder probe = new PdfStringBuilder();
               setStrokeColorFor(probe, formField.borderColor());
               if (probe.length() > 0)
               {
                  rows.appendAscii("q\n");
                  rows.appendAscii(Integer.toString(formField.borderWidth()))
                     .appendAscii(" w\n");
                  setStrokeColorFor(rows, formField.borderColor());
                  // Line cap 2 (projecting square) and line join 0 (miter) are set for the solid
                  // divider strokes.
                  rows.appendAscii(" 2 J 0 j\n");
                  drawCombDividers(rows, rect, maxLen);
                  rows.appendAscii("Q\n");
               }
               break;
            }
            default:
               break;
         }
      }

      // Dividers come after the border and before the text, so the text paints over them.
      writeAppearance(
         formField,
         dict,
         FORM_NORMAL_KEY,
         concatStreams(buildBackground(formField), buildBorder(formField), rows.toByteString(), out.toByteString()),
         PdfKey.EMPTY);
   }

   /** Comb divider lines in field space, segments {@code [1, count - 1]}. */
   private static void drawCombDividers(PdfStringBuilder out, FloatRect2 rect, int count)
   {
      // The width is split into count equal cells. For example, width 100 and count 5 give lines
      // at 20, 40, 60 and 80. A count of 1 or less draws none, and a count of 0 never reaches the
      // division.
      float width = rect.getRight() - rect.getLeft();
      for (int k = 1; k < count; k++)
      {
         float x = rect.getLeft() + width / count * k;
         moveTo(out, x, rect.getBottom());
         lineTo(out, x, rect.getTop());
         out.appendAscii("S\n");
      }
   }

   /** Combo arrow button: light-gray fill, a beveled border, and a down triangle. */
   private static void drawComboFrame(PdfStringBuilder out, FloatRect2 rect)
   {
      // An empty button rectangle draws nothing.
      if (rect.isEmpty())
      {
         return;
      }
      out.appendAscii("q\n");
      setFillColorFor(out, DeviceColor.rgbFromBytes(220, 220, 220));
      rectPath(out, rect);
      out.appendAscii("f\n");
      out.appendAscii("Q\n");
      out.appendAscii("q\n");
      // Draws a 2-point beveled frame: a 1-point black outer frame, a white band on the top and
      // left, and a mid-grey band on the bottom and right.
      drawBorder(
         out,
         rect,
         2,
         DeviceColor.gray(0),
         DeviceColor.gray(1),
         DeviceColor.gray(0.5F),
         BorderStyle.BEVELED,
         new int[] { 3, 0, 0 });
      out.appendAscii("Q\n");
      PointF mid =
         new PointF((rect.getLeft() + rect.getRight()) / 2, (rect.getTop() + rect.getBottom()) / 2);
      // The triangle is drawn only when both sides exceed 6. It is 6 wide and 3 tall, centred; for
      // example, a 13x20 button has its tip 1.5 below the centre.
      if (Numbers.isGreater(rect.getRight() - rect.getLeft(), 6)
         && Numbers.isGreater(rect.getTop() - rect.getBottom(), 6))
      {
         out.appendAscii("q\n");
         out.appendAscii(" 0 g\n");
         polygonPath(
            out,
            new float[][]
               {
                  { mid.getX() - 3, mid.getY() + 1.5F },
                  { mid.getX() + 3, mid.getY() + 1.5F },
                  { mid.getX(), mid.getY() - 1.5F },
               });
         out.appendAscii("f\n");
         out.appendAscii("Q\n");
      }
   }

   /** Stores a state form using the field model's document, matrix and rectangle. */
   private static void writeAppearance(
      FieldWidget formField, PdfDictionary dict, PdfKey key, PdfKey content, PdfKey stateName)
   {
      // Uses the field model's document, matrix and rectangle, so text, list and combo appearances
      // share the same BBox and Matrix rules as buttons.
      storeForm(formField.document(), formField.matrix(), formField.rect(), dict, key, content, stateName);
   }

   /**
    * Stores a state form: an empty state name addresses a direct stream entry under the key,
    * otherwise an entry of the key's sub-dictionary is used. A new form stream is created when
    * the existing entry is not registered in this document.
    */
   static void storeForm(
      CoreDocument document,
      Matrix matrix,
      FloatRect2 rect,
      PdfDictionary dict,
      PdfKey key,
      PdfKey content,
      PdfKey stateName)
   {
      PdfDictionary target;
      PdfKey entryKey;
      if (stateName.isEmpty())
      {
         target = dict;
         entryKey = key;
      }
      else
      {
         PdfDictionary sub = dict.getDictionary(key);
         if (sub == null)
         {
            sub = new PdfDictionary();
            dict.put(key, sub);
         }
         target = sub;
         entryKey = stateName;
      }
      // Reads the current entry. If its stream is not registered in this document, a fresh form
      // dictionary is built and the old Resources are copied so existing font and XObject names
      // stay reachable.
      PdfStream stream = target.getIndirect(entryKey);
      if (!document.isRegistered(stream))
      {
         PdfDictionary fresh = new PdfDictionary();
         fresh.put(TYPE_KEY, new PdfName(XOBJECT_KEY));
         fresh.put(SUBTYPE_KEY, new PdfName(PdfKey.of("Form")));
         fresh.put(FORMTYPE_KEY, new PdfNumber(1));
         if (stream != null)
         {
            PdfDictionary oldDict = stream.getDictionary();
            if (oldDict != null)
            {
               PdfDictionary oldRes = oldDict.getDictionary(RESOURCES_KEY);
               if (oldRes != null)
               {
                  fresh.put(RESOURCES_KEY, oldRes.copy());
               }
            }
         }
         // The new stream becomes an indirect object, and the entry is replaced by a reference to
         // it.
         stream = document.addIndirect(fresh);
         target.put(entryKey, new PdfReference(document.getObjectStore(), stream.getObjectNumber()));
      }
      PdfDictionary streamDict = stream.getDictionary();
      // Matrix, BBox and data are written on every call, so the latest rectangle and content
      // always replace earlier values. The data is stored unfiltered.
      streamDict.setMatrix(MATRIX_KEY, matrix);
      streamDict.setRectangle(BBOX_KEY, rect);
      stream.setUnfilteredData(content.toBytes());
   }

   /** Background fill of the widget, or empty for a transparent background. */
   private static PdfKey buildBackground(FieldWidget formField)
   {
      DeviceColor bg = formField.backgroundColor();
      // A transparent background gives an empty part, so concatStreams adds nothing for it.
      if (bg.colorSpace != DeviceColor.ColorSpace.TRANSPARENT)
      {
         PdfStringBuilder out = new PdfStringBuilder();
         fillRect(out, formField.rect(), bg);
         return out.toByteString();
      }
      return PdfKey.EMPTY;
   }

   /** Border of the widget in its border style. */
   private static PdfKey buildBorder(FieldWidget formField)
   {
      FloatRect2 rect = formField.rect();
      DeviceColor borderColor = formField.borderColor();
      DeviceColor bg = formField.backgroundColor();
      DeviceColor light = new DeviceColor();
      DeviceColor dark = new DeviceColor();
      float width = formField.borderWidth();
      int[] dash = { 3, 0, 0 };
      BorderStyle style = formField.borderStyle();
      // Applies the same width and shade rules as the button painters: width doubled for BEVELED
      // and INSET, and the dark shade derived from the background.
      switch (style)
      {
         case DASH:
            dash = new int[] { 3, 3, 0 };
            break;
         case BEVELED:
            width *= 2;
            light = DeviceColor.gray(1);
            dark = bg.divide(2);
            break;
         case INSET:
            width *= 2;
            light = DeviceColor.gray(0.5F);
            dark = DeviceColor.gray(0.75F);
            break;
         default:
            break;
      }

      PdfStringBuilder out = new PdfStringBuilder();
      drawBorder(out, rect, width, borderColor, light, dark, style, dash);
      return out.toByteString();
   }

   private static PdfKey concatStreams(PdfKey... parts)
   {
      // Parts are joined byte for byte. Operators stay separated because every helper ends its
      // output with a newline.
      PdfStringBuilder out = new PdfStringBuilder();
      for (PdfKey part : parts)
      {
         out.appendString(part);
      }
      return out.toByteString();
   }

   private static void drawMark(PdfStringBuilder out, FloatRect2 rect, MarkStyle mark, DeviceColor color)
   {
      // CHECK and CROSS fill the whole centred square. The other marks shrink to two thirds about
      // the centre, so a 9x9 square draws a 6x6 shape.
      FloatRect2 sq = rect.centeredSquare();
      switch (mark)
      {
         case CHECK:
            fillCheck(out, sq, color);
            break;
         case CIRCLE:
            fillCircle(out, sq.scaleAboutCenter(0.6666667F), color);
            break;
         case CROSS:
            strokeCross(out, sq, color);
            break;
         case DIAMOND:
            fillDiamond(out, sq.scaleAboutCenter(0.6666667F), color);
            break;
         case SQUARE:
            fillSquare(out, sq.scaleAboutCenter(0.6666667F), color);
            break;
         case STAR:
            fillStar(out, sq.scaleAboutCenter(0.6666667F), color);
            break;
         default:
            break;
      }
   }

   private static void drawMarkScaled(PdfStringBuilder out, FloatRect2 rect, MarkStyle mark, DeviceColor color)
   {
      FloatRect2 sq = rect.centeredSquare();
      switch (mark)
      {
         case CHECK:
            fillCheck(out, sq, color);
            break;
         case CIRCLE:
            fillCircle(out, sq.scaleAboutCenter(0.5F), color);
            break;
         case CROSS:
            strokeCross(out, sq, color);
            break;
         case DIAMOND:
            fillDiamond(out, sq.scaleAboutCenter(0.6666667F), color);
            break;
         case SQUARE:
            fillSquare(out, sq.scaleAboutCenter(0.6666667F), color);
            break;
         case STAR:
            fillStar(out, sq.scaleAboutCenter(0.6666667F), color);
            break;
         default:
            break;
      }
   }

   /**
    * Filled check-mark path in its own q/Q, so the fill colour does not leak into later output.
    */
   private static void fillCheck(PdfStringBuilder out, FloatRect2 rect, DeviceColor color)
   {
      wrapState(
         out,
         () -> {
            setFillColorFor(out, color);
            checkPath(out, rect);
            out.appendAscii("f\n");
         });
   }

   private static void fillCircle(PdfStringBuilder out, FloatRect2 rect, DeviceColor color)
   {
      wrapState(
         out,
         () -> {
            setFillColorFor(out, color);
            circlePath(out, rect);
            out.appendAscii("f\n");
         });
   }

   /**
    * The cross is stroked rather than filled, so it uses the stroke colour and the current line
    * width.
    */
   private static void strokeCross(PdfStringBuilder out, FloatRect2 rect, DeviceColor color)
   {
      wrapState(
         out,
         () -> {
            setStrokeColorFor(out, color);
            crossPath(out, rect);
            out.appendAscii("S\n");
         });
   }

   private static void fillDiamond(PdfStringBuilder out, FloatRect2 rect, DeviceColor color)
   {
      wrapState(
         out,
         () -> {
            out.appendAscii("1 w\n");
            setFillColorFor(out, color);
            diamondPath(out, rect);
            out.appendAscii("f\n");
         });
   }

   private static void fillSquare(PdfStringBuilder out, FloatRect2 rect, DeviceColor color)
   {
      wrapState(
         out,
         () -> {
            setFillColorFor(out, color);
            squarePath(out, rect);
            out.appendAscii("f\n");
         });
   }

   private static void fillStar(PdfStringBuilder out, FloatRect2 rect, DeviceColor color)
   {
      wrapState(
         out,
         () -> {
            setFillColorFor(out, color);
            starPath(out, rect);
            out.appendAscii("f\n");
         });
   }

   private static void checkPath(PdfStringBuilder out, FloatRect2 rect)
   {
      // k is the standard cubic Bézier factor for approximating a quarter circle. Here it pulls
      // each control point part of the way toward the guide points.
      final float k = 0.5522848F;
      float w = rect.getWidth();
      float h = rect.getHeight();
      // Each row holds three x,y pairs as fractions of the box: an anchor and two guide points.
      float[][] pts = {
         { 0.28F, 0.52F, 0.27F, 0.48F, 0.29F, 0.40F },
         { 0.30F, 0.33F, 0.31F, 0.29F, 0.31F, 0.28F },
         { 0.39F, 0.28F, 0.49F, 0.29F, 0.77F, 0.67F },
         { 0.76F, 0.68F, 0.78F, 0.69F, 0.76F, 0.75F },
         { 0.76F, 0.75F, 0.73F, 0.80F, 0.68F, 0.75F },
         { 0.68F, 0.74F, 0.68F, 0.74F, 0.44F, 0.47F },
         { 0.43F, 0.47F, 0.40F, 0.47F, 0.41F, 0.58F },
         { 0.40F, 0.60F, 0.28F, 0.66F, 0.30F, 0.56F },
      };
      // Converts the fractions in place to absolute coordinates. The table is a local literal,
      // built again on each call.
      for (float[] seg : pts)
      {
         for (int k2 = 0; k2 < 6; k2 += 2)
         {
            seg[k2] = seg[k2] * w + rect.getLeft();
            seg[k2 + 1] = seg[k2 + 1] * h + rect.getBottom();
         }
      }
      moveTo(out, pts[0][0], pts[0][1]);
      // Segment i curves from its anchor to the next row's anchor, wrapping to row 0 to close the
      // shape. The control points lie k of the way toward cur's first guide and toward its second
      // guide, measured from the next anchor.
      for (int i = 0; i < pts.length; i++)
      {
         float[] cur = pts[i];
         float[] next = pts[i < pts.length - 1 ? i + 1 : 0];
         float d1x = cur[2] - cur[0];
         float d1y = cur[3] - cur[1];
         float d2x = cur[4] - next[0];
         float d2y = cur[5] - next[1];
         curveTo(
            out,
            cur[0] + d1x * k,
            cur[1] + d1y * k,
            next[0] + d2x * k,
            next[1] + d2y * k,
            next[0],
            next[1]);
      }
   }

   private static void circlePath(PdfStringBuilder out, FloatRect2 rect)
   {
      final float k = 0.5522848F;
      float w = rect.getWidth();
      float h = rect.getHeight();
      float left = rect.getLeft();
      float midY = rect.getBottom() + h / 2;
      float midX = rect.getLeft() + w / 2;
      float top = rect.getTop();
      float right = rect.getRight();
      float midY2 = rect.getBottom() + h / 2;
      float midX2 = rect.getLeft() + w / 2;
      float bottom = rect.getBottom();
      // Draws four quarter arcs: left-middle to top, to right, to bottom and back. For a 10x10 box
      // the first control points sit 2.76 above the left midpoint and 2.76 left of the top
      // midpoint.
      moveTo(out, left, midY);
      curveTo(
         out,
         left,
         midY + (top - midY) * k,
         midX - (midX - left) * k,
         top,
         midX,
         top);
      curveTo(
         out,
         midX + (right - midX) * k,
         top,
         right,
         midY2 + (top - midY2) * k,
         right,
         midY2);
      curveTo(
         out,
         right,
         midY2 - (midY2 - bottom) * k,
         midX2 + (right - midX2) * k,
         bottom,
         midX2,
         bottom);
      curveTo(
         out,
         midX2 - (midX2 - left) * k,
         bottom,
         left,
         midY - (midY - bottom) * k,
         left,
         midY);
   }

   private static void crossPath(PdfStringBuilder out, FloatRect2 rect)
   {
      // Two separate subpaths form the diagonals, and the caller strokes them together.
      moveTo(out, rect.getLeft(), rect.getTop());
      lineTo(out, rect.getRight(), rect.getBottom());
      moveTo(out, rect.getLeft(), rect.getBottom());
      lineTo(out, rect.getRight(), rect.getTop());
   }

   private static void diamondPath(PdfStringBuilder out, FloatRect2 rect)
   {
      float w = rect.getWidth();
      float h = rect.getHeight();
      // The vertices are the midpoints of the four sides, so the diamond touches each edge of the
      // box.
      polygonPath(
         out,
         new float[][]
            {
               { rect.getLeft(), rect.getBottom() + h / 2 },
               { rect.getLeft() + w / 2, rect.getTop() },
               { rect.getRight(), rect.getBottom() + h / 2 },
               { rect.getLeft() + w / 2, rect.getBottom() },
            });
   }

   private static void squarePath(PdfStringBuilder out, FloatRect2 rect)
   {
      polygonPath(
         out,
         new float[][]
            {
               { rect.getLeft(), rect.getTop() },
               { rect.getRight(), rect.getTop() },
               { rect.getRight(), rect.getBottom() },
               { rect.getLeft(), rect.getBottom() },
            });
   }

   private static void starPath(PdfStringBuilder out, FloatRect2 rect)
   {
      final float step = 2.0F * (float) Math.PI / 5;
      // r is chosen so that the span from the top point down to the lowest points equals the rect
      // height. Points start at π/10 and step by 2π/5, which puts point 1 straight up.
      float r = (rect.getTop() - rect.getBottom()) / (1 + cosine(step / 2));
      float cx = (rect.getLeft() + rect.getRight()) / 2;
      float cy = (rect.getTop() + rect.getBottom()) / 2;
      float[][] pts = new float[5][2];
      float angle = (float) Math.PI / 10;
      for (int i = 0; i < 5; i++)
      {
         pts[i][0] = cx + r * cosine(angle);
         pts[i][1] = cy + r * sine(angle);
         angle += step;
      }
      moveTo(out, pts[0][0], pts[0][1]);
      // Visiting every second point (0, 2, 4, 1, 3, 0) draws the five-pointed star outline instead
      // of a pentagon.
      for (int k : new int[] { 2, 4, 1, 3, 0 })
      {
         lineTo(out, pts[k][0], pts[k][1]);
      }
   }

   private static void fillRect(PdfStringBuilder out, FloatRect2 rect, DeviceColor color)
   {
      // A transparent colour writes nothing, not even the q/Q pair.
      if (color.colorSpace == DeviceColor.ColorSpace.TRANSPARENT)
      {
         return;
      }
      wrapState(
         out,
         () -> {
            setFillColorFor(out, color);
            rectPath(out, rect);
            out.appendAscii("f\n");
         });
   }

   private static void fillOval(PdfStringBuilder out, FloatRect2 rect, DeviceColor color)
   {
      if (color.colorSpace == DeviceColor.ColorSpace.TRANSPARENT)
      {
         return;
      }
      wrapState(
         out,
         () -> {
            setFillColorFor(out, color);
            circlePath(out, rect);
            out.appendAscii("f\n");
         });
   }

   private static void drawBorder(
      PdfStringBuilder out, FloatRect2 rect, float width, DeviceColor border, DeviceColor light, DeviceColor dark, BorderStyle style, int[] dash)
   {
      // A width of 0 or less draws no border.
      if (width <= 0)
      {
         return;
      }
      float left = rect.getLeft();
      float right = rect.getRight();
      float top = rect.getTop();
      float bottom = rect.getBottom();
      float half = width / 2;
      wrapState(
         out,
         () -> {
            switch (style)
            {
               case SOLID:
               {
                  // This return leaves the lambda, not drawBorder, so an empty q/Q pair stays in
                  // the output.
                  if (border.colorSpace == DeviceColor.ColorSpace.TRANSPARENT)
                  {
                     return;
                  }
                  setFillColorFor(out, border);
                  rectPath(out, new FloatRect2(left, bottom, right, top));
                  // The even-odd fill of two rectangles leaves a frame of the given width. For
                  // example, 0,0,100,20 with width 1 fills everything outside 1,1,99,19.
                  rectPath(out, new FloatRect2(left + width, bottom + width, right - width, top - width));
                  out.appendAscii("f*\n");
                  break;
               }
               case DASH:
               {
                  if (border.colorSpace == DeviceColor.ColorSpace.TRANSPARENT)
                  {
                     return;
                  }
                  setStrokeColorFor(out, border);
                  appendNumber(out, width)
                     .appendAscii(" w [")
                     .appendAscii(Integer.toString(dash[0]))
                     .appendAscii(" ")
                     .appendAscii(Integer.toString(dash[1]))
                     .appendAscii("] ")
                     .appendAscii(Integer.toString(dash[2]))
                     .appendAscii(" d\n");
                  // The stroke path is inset by half the width so the dashed line stays inside the
                  // rectangle.
                  polygonPath(
                     out,
                     new float[][]
                        {
                           { left + half, bottom + half },
                           { left + half, top - half },
                           { right - half, top - half },
                           { right - half, bottom + half },
                        });
                  out.appendAscii("S\n");
                  break;
               }
               case INSET:
               case BEVELED:
               {
                  // Light shade along the left and top edges.
                  if (light.colorSpace != DeviceColor.ColorSpace.TRANSPARENT)
                  {
                     // Fills the band between the half-width inset and the full-width inset. The
                     // bevel width was doubled by the caller, so this band is the inner half.
                     setFillColorFor(out, light);
                     moveTo(out, left + half, bottom + half);
                     lineTo(out, left + half, top - half);
                     lineTo(out, right - half, top - half);
                     lineTo(out, right - half * 2, top - half * 2);
                     lineTo(out, left + half * 2, top - half * 2);
                     lineTo(out, left + half * 2, bottom + half * 2);
                     out.appendAscii("f\n");
                  }
                  // Dark shade along the right and bottom edges.
                  if (dark.colorSpace != DeviceColor.ColorSpace.TRANSPARENT)
                  {
                     setFillColorFor(out, dark);
                     moveTo(out, right - half, top - half);
                     lineTo(out, right - half, bottom + half);
                     lineTo(out, left + half, bottom + half);
                     lineTo(out, left + half * 2, bottom + half * 2);
                     lineTo(out, right - half * 2, bottom + half * 2);
                     lineTo(out, right - half * 2, top - half * 2);
                     out.appendAscii("f\n");
                  }
                  // Border frame (even-odd).
                  if (border.colorSpace != DeviceColor.ColorSpace.TRANSPARENT)
                  {
                     // The outer half becomes a frame in the border colour, filled even-odd.
                     setFillColorFor(out, border);
                     rectPath(out, new FloatRect2(left, bottom, right, top));
                     rectPath(out, new FloatRect2(left + half, bottom + half, right - half, top - half));
                     out.appendAscii("f*\n");
                  }
                  break;
               }
               case UNDERLINE:
               {
                  if (border.colorSpace == DeviceColor.ColorSpace.TRANSPARENT)
                  {
                     return;
                  }
                  setStrokeColorFor(out, border);
                  appendNumber(out, width).appendAscii(" w\n");
                  // Only the bottom edge is stroked, inset by half the width so the line stays
                  // inside.
                  moveTo(out, left, bottom + half);
                  lineTo(out, right, bottom + half);
                  out.appendAscii("S\n");
                  break;
               }
            }
         });
   }

   private static void drawRoundBorder(
      PdfStringBuilder out, FloatRect2 rect, float width, DeviceColor border, DeviceColor light, DeviceColor dark, BorderStyle style, int[] dash)
   {
      // Written as a negation so that a NaN width also draws nothing.
      if (!(width > 0))
      {
         return;
      }
      float half = width / 2;
      // The stroke circle is shrunk by half the width so a full-width stroke stays inside rect.
      // The shade arcs use an inset of three quarters of that half.
      FloatRect2 outer = rect.shrinkToEmpty(half, half);
      float inset = half * 0.75F;
      FloatRect2 inner = rect.shrinkToEmpty(inset, inset);
      wrapState(
         out,
         () -> {
            switch (style)
            {
               case SOLID:
               case UNDERLINE:
                  if (border.colorSpace != DeviceColor.ColorSpace.TRANSPARENT)
                  {
                     wrapState(
                        out,
                        () -> {
                           appendNumber(out, width).appendAscii(" w\n");
                           setStrokeColorFor(out, border);
                           circlePath(out, outer);
                           out.appendAscii(" S\n");
                        });
                  }
                  break;
               case DASH:
                  if (border.colorSpace != DeviceColor.ColorSpace.TRANSPARENT)
                  {
                     wrapState(
                        out,
                        () -> {
                           appendNumber(out, width).appendAscii(" w\n");
                           out.appendAscii("[")
                              .appendAscii(Integer.toString(dash[0]))
                              .appendAscii(" ")
                              .appendAscii(Integer.toString(dash[1]))
                              .appendAscii("] ")
                              .appendAscii(Integer.toString(dash[2]))
                              .appendAscii(" d\n");
                           setStrokeColorFor(out, border);
                           circlePath(out, outer);
                           out.appendAscii(" S\n");
                        });
                  }
                  break;
               case BEVELED:
               case INSET:
                  if (border.colorSpace != DeviceColor.ColorSpace.TRANSPARENT)
                  {
                     wrapState(
                        out,
                        () -> {
                           // Beveled and inset circles get a thin outline of half the width, drawn
                           // on the unshrunk circle.
                           appendNumber(out, half).appendAscii(" w\n");
                           setStrokeColorFor(out, border);
                           circlePath(out, rect);
                           out.appendAscii(" S\n");
                        });
                  }
                  if (light.colorSpace != DeviceColor.ColorSpace.TRANSPARENT)
                  {
                     wrapState(
                        out,
                        () -> {
                           appendNumber(out, half).appendAscii(" w\n");
                           setStrokeColorFor(out, light);
                           // The light arc is rotated by π/4, so it covers the upper-left half.
                           arcPath(out, inner, (float) Math.PI / 4);
                           out.appendAscii(" S\n");
                        });
                  }
                  if (dark.colorSpace != DeviceColor.ColorSpace.TRANSPARENT)
                  {
                     wrapState(
                        out,
                        () -> {
                           appendNumber(out, half).appendAscii(" w\n");
                           setStrokeColorFor(out, dark);
                           // 3.926991 is 5π/4, which puts the dark arc on the lower-right half,
                           // opposite the light one.
                           arcPath(out, inner, 3.926991F);
                           out.appendAscii(" S\n");
                        });
                  }
                  break;
            }
         });
   }

   private static void arcPath(PdfStringBuilder out, FloatRect2 rect, float angle)
   {
      final float k = 0.5522848F;
      float w = rect.getWidth();
      float h = rect.getHeight();
      PointF p1 = new PointF(-w / 2, 0);
      PointF p2 = new PointF(0, h / 2);
      PointF p3 = new PointF(w / 2, 0);
      // The cm rotates by angle and moves the origin to the rect centre. It is not undone here, so
      // callers wrap arcPath in q/Q.
      FloatFormatter.writeMatrix(
            out,
            new Matrix(
               (float) Math.cos(angle),
               (float) Math.sin(angle),
               (float) -Math.sin(angle),
               (float) Math.cos(angle),
               rect.getLeft() + w / 2,
               rect.getBottom() + h / 2))
         .appendAscii(" cm\n");
      moveTo(out, p1.getX(), p1.getY());
      float d1x = p2.getX() - p1.getX();
      float d1y = p2.getY() - p1.getY();
      // Two Bézier quarter arcs trace the upper half of the ellipse, from (-w/2, 0) through (0,
      // h/2) to (w/2, 0).
      curveTo(out, p1.getX(), p1.getY() + d1y * k, p2.getX() - d1x * k, p2.getY(), p2.getX(), p2.getY());
      float d2x = p3.getX() - p2.getX();
      float d2y = p2.getY() - p3.getY();
      curveTo(out, p2.getX() + d2x * k, p2.getY(), p3.getX(), p3.getY() + d2y * k, p3.getX(), p3.getY());
   }

   private static Optional<MarkStyle> markStyleOf(Chars value)
   {
      // Null or empty text gives no style, and so does any first character not listed; callers
      // then use their own default.
      if (value == null || value.length() == 0)
      {
         return Optional.empty();
      }
      switch (value.charAtChecked(0))
      {
         case '4':
            return Optional.of(MarkStyle.CHECK);
         case 'l':
            return Optional.of(MarkStyle.CIRCLE);
         case 'H':
            return Optional.of(MarkStyle.STAR);
         case '8':
            return Optional.of(MarkStyle.CROSS);
         case 'u':
            return Optional.of(MarkStyle.DIAMOND);
         case 'n':
            return Optional.of(MarkStyle.SQUARE);
         default:
            return Optional.empty();
      }
   }

   private static void wrapState(PdfStringBuilder out, Runnable body)
   {
      // Puts the body's operators inside q/Q, so colour, width, clip and cm changes end with the
      // body.
      out.appendAscii("q\n");
      body.run();
      out.appendAscii("Q\n");
   }

   private static void setFillColorFor(PdfStringBuilder out, DeviceColor color)
   {
      // Only GRAY, RGB and CMYK write an operator. Any other colour space, including TRANSPARENT,
      // writes nothing, which the comb-divider probe relies on.
      switch (color.colorSpace)
      {
         case GRAY:
            appendNumber(out, color.component1).appendAscii(" g\n");
            break;
         case RGB:
            appendNumber(out, color.component1).appendAscii(" ");
            appendNumber(out, color.component2).appendAscii(" ");
            appendNumber(out, color.component3).appendAscii(" rg\n");
            break;
         case CMYK:
            appendNumber(out, color.component1).appendAscii(" ");
            appendNumber(out, color.component2).appendAscii(" ");
            appendNumber(out, color.component3).appendAscii(" ");
            appendNumber(out, color.component4).appendAscii(" k\n");
            break;
         default:
            break;
      }
   }

   private static void setStrokeColorFor(PdfStringBuilder out, DeviceColor color)
   {
      // Uses the same colour-space rules as the fill version but writes the stroke operators G, RG
      // and K.
      switch (color.colorSpace)
      {
         case GRAY:
            appendNumber(out, color.component1).appendAscii(" G\n");
            break;
         case RGB:
            appendNumber(out, color.component1).appendAscii(" ");
            appendNumber(out, color.component2).appendAscii(" ");
            appendNumber(out, color.component3).appendAscii(" RG\n");
            break;
         case CMYK:
            appendNumber(out, color.component1).appendAscii(" ");
            appendNumber(out, color.component2).appendAscii(" ");
            appendNumber(out, color.component3).appendAscii(" ");
            appendNumber(out, color.component4).appendAscii(" K\n");
            break;
         default:
            break;
      }
   }

   private static float cosine(float angle)
   {
      return (float) Math.cos(angle);
   }

   private static float sine(float angle)
   {
      return (float) Math.sin(angle);
   }

   private static PdfStringBuilder appendNumber(PdfStringBuilder out, float value)
   {
      return FloatFormatter.writeFloat(out, value);
   }

   private static void moveTo(PdfStringBuilder out, float x, float y)
   {
      FloatFormatter.writeSize(out, new PointF(x, y)).appendAscii(" m\n");
   }

   private static void lineTo(PdfStringBuilder out, float x, float y)
   {
      FloatFormatter.writeSize(out, new PointF(x, y)).appendAscii(" l\n");
   }

   private static void curveTo(
      PdfStringBuilder out, float x1, float y1, float x2, float y2, float x3, float y3)
   {
      FloatFormatter.writeSize(out, new PointF(x1, y1)).appendAscii(" ");
      FloatFormatter.writeSize(out, new PointF(x2, y2)).appendAscii(" ");
      FloatFormatter.writeSize(out, new PointF(x3, y3)).appendAscii(" c\n");
   }

   private static void rectPath(PdfStringBuilder out, FloatRect2 rect)
   {
      FloatFormatter.writeRectangle(out, rect).appendAscii(" re\n");
   }

   private static void polygonPath(PdfStringBuilder out, float[][] pts)
   {
      // Needs at least one point. The shape is closed by an explicit line back to the first point.
      moveTo(out, pts[0][0], pts[0][1]);
      for (int i = 1; i < pts.length; i++)
      {
         lineTo(out, pts[i][0], pts[i][1]);
      }
      lineTo(out, pts[0][0], pts[0][1]);
   }

   private static PdfObject createFormXObject(
      CoreDocument document, PdfKey content, FloatRect2 rect, PdfDictionary resources)
   {
      // The BBox starts at the origin with the widget's size, matching the bounds used when
      // drawing. The resources dictionary is stored as passed.
      PdfDictionary dict = new PdfDictionary();
      dict.putAndReturn(PdfKey.of("FormType"), new PdfNumber(1));
      dict.putAndReturn(PdfKey.of("Type"), new PdfName(PdfKey.of("XObject")));
      dict.putAndReturn(PdfKey.of("Subtype"), new PdfName(PdfKey.of("Form")));
      dict.setRectangle(PdfKey.of("BBox"), new FloatRect2(0, 0, rect.getWidth(), rect.getHeight()));
      dict.put(PdfKey.of("Resources"), resources);

      PdfStream stream = new PdfStream(content.toBytes(), dict);
      // Every call adds a new indirect stream and returns a reference to it; earlier state forms
      // are not reused.
      return new PdfReference(document.getObjectStore(), document.getObjectStore().addIndirect(stream));
   }
}
