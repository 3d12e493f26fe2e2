package com.daldevo.it.pdf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Builds {@link FontInfo} records from the {@code /Resources /Font} subtrees of
 *  one or more page-tree dictionaries.
 *
 *  <p>For each distinct pair of base name and subtype, the first font
 *  encountered wins. Fonts with DescendantFonts take their FontDescriptor
 *  from the first descendant. Form-XObject Resources nested inside page
 *  resources are walked recursively so fonts referenced only from inside
 *  an embedded form are still collected. */
public final class FontCollector {

  public record FontInfo(
      String baseName,
      String subtype,
      String encoding,
      int flags,
      String fontFileKey,
      String fontFileSubtype,
      byte[] fontData,
      PdfDictionary dictionary,
      int fontWeight) {}

  public static List<FontInfo> collectFonts(List<PdfDictionary> pageDicts) {
    Map<String, FontInfo> bySignature = new LinkedHashMap<>();
    Set<PdfDictionary> visited = new HashSet<>();
    for (PdfDictionary page : pageDicts) {
      collectFontsInto(page, bySignature, visited);
    }
    return new ArrayList<>(bySignature.values());
  }

  /** Walks {@code dict} and any Form-XObject Resources reachable from it.
   *  Tracks visited dictionaries so cyclic Resources do not loop. */
  private static void collectFontsInto(
      PdfDictionary dict,
      Map<String, FontInfo> bySignature,
      Set<PdfDictionary> visited) {
    if (dict == null || !visited.add(dict)) return;

    PdfDictionary fontDict = dict.getDictionary(FONT_KEY);
    if (fontDict != null) {
      for (PdfKey name : fontDict.keys()) {
        PdfDictionary font = fontDict.getDictionary(name);
        if (font == null) continue;
        FontInfo info = buildFontInfo(font);
        if (info != null) {
          String signature = info.baseName() + "\u0000" + info.subtype();
          bySignature.putIfAbsent(signature, info);
        }
      }
    }

    PdfDictionary xobj = dict.getDictionary(XOBJECT_KEY);
    if (xobj == null) return;
    for (PdfKey name : xobj.keys()) {
      PdfObject obj = xobj.getDirectValue(name);
      if (!(obj instanceof PdfStream stream)) continue;
      PdfDictionary sdict = stream.getDictionary();
      if (sdict == null) continue;
      // Only Form XObjects carry a nested resource scope to walk.
      if (!FORM_KEY.equals(sdict.getNameObject(SUBTYPE_KEY))) continue;
      PdfDictionary subResources = sdict.getDictionary(RESOURCES_KEY);
      collectFontsInto(subResources, bySignature, visited);
    }
  }

  private static final PdfKey FONT_KEY = PdfKey.of("Font");
  private static final PdfKey XOBJECT_KEY = PdfKey.of("XObject");
  private static final PdfKey SUBTYPE_KEY = PdfKey.of("Subtype");
  private static final PdfKey BASE_FONT_KEY = PdfKey.of("BaseFont");
  private static final PdfKey NAME_KEY = PdfKey.of("Name");
  private static final PdfKey ENCODING_KEY = PdfKey.of("Encoding");
  private static final PdfKey FORM_KEY = PdfKey.of("Form");
  private static final PdfKey RESOURCES_KEY = PdfKey.of("Resources");
  private static final PdfKey FONT_DESCRIPTOR_KEY = PdfKey.of("FontDescriptor");
  private static final PdfKey DESCENDANT_FONTS_KEY = PdfKey.of("DescendantFonts");
  private static final PdfKey FLAGS_KEY = PdfKey.of("Flags");
  private static final PdfKey FONT_WEIGHT_KEY = PdfKey.of("FontWeight");
  private static final PdfKey FONT_FILE_KEY = PdfKey.of("FontFile");
  private static final PdfKey FONT_FILE2_KEY = PdfKey.of("FontFile2");
  private static final PdfKey FONT_FILE3_KEY = PdfKey.of("FontFile3");

  public static FontInfo fontInfoOf(PdfDictionary dict) {
    if (dict == null) return null;
    return buildFontInfo(dict);
  }

  private static FontInfo buildFontInfo(PdfDictionary dict) {
    PdfKey subtypeKey = dict.getNameObject(SUBTYPE_KEY);
    if (subtypeKey == null) return null;

    String baseName = decodeName(dict.getNameObject(BASE_FONT_KEY));
    if (baseName.isEmpty()) baseName = decodeName(dict.getNameObject(NAME_KEY));

    String encoding = decodeName(dict.getNameObject(ENCODING_KEY));

    PdfDictionary descriptorHost = dict;
    PdfArray descendants = dict.getArray(DESCENDANT_FONTS_KEY);
    if (descendants != null && descendants.size() > 0) {
      PdfDictionary desc = descendants.getDictionary(0);
      if (desc != null) descriptorHost = desc;
    }

    PdfDictionary descriptor = descriptorHost.getDictionary(FONT_DESCRIPTOR_KEY);
    if (descriptor == null) {
      return new FontInfo(baseName, decodeName(subtypeKey), encoding, 0, "", "", null, dict, 0);
    }

    int flags = descriptor.getIntOr(FLAGS_KEY, 0);
    int weight = descriptor.getIntOr(FONT_WEIGHT_KEY, 0);

    PdfKey fontFileKey = null;
    PdfStream fontData = descriptor.getIndirect(FONT_FILE_KEY);
    if (fontData != null) fontFileKey = FONT_FILE_KEY;
    else {
      fontData = descriptor.getIndirect(FONT_FILE2_KEY);
      if (fontData != null) fontFileKey = FONT_FILE2_KEY;
      else {
        fontData = descriptor.getIndirect(FONT_FILE3_KEY);
        if (fontData != null) fontFileKey = FONT_FILE3_KEY;
      }
    }
    if (fontData == null) {
      return new FontInfo(baseName, decodeName(subtypeKey), encoding, flags, "", "", null, dict, weight);
    }

    String fontFileSubtype;
    PdfDictionary streamDict = fontData.getDictionary();
    if (streamDict != null) fontFileSubtype = decodeName(streamDict.getNameObject(SUBTYPE_KEY));
    else fontFileSubtype = "";

    StreamDecoder decoder = new StreamDecoder(fontData);
    decoder.decode();
    byte[] bytes = decoder.result().bytes();
    byte[] fontDataBytes = bytes.length > 0 ? bytes : null;

    return new FontInfo(
        baseName,
        decodeName(subtypeKey),
        encoding,
        flags,
        decodeName(fontFileKey),
        fontFileSubtype,
        fontDataBytes,
        dict,
        weight);
  }

  private static String decodeName(PdfKey key) {
    return key == null ? "" : new String(key.toBytes(), StandardCharsets.ISO_8859_1);
  }
}
