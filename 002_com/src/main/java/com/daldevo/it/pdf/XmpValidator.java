/*
 * Validates the XMP metadata stream of a PDF/A document and reports each violation, with a clause
 * label chosen by part, to a sink. check fetches the catalog's Metadata stream, decodes it and
 * converts UTF-16 or UTF-32 input to UTF-8. It parses the XML into a flat list of top-level
 * properties, each holding a tree of TextValue, StructValue and ArrayValue. It then checks the
 * packet header, records the extension schemas into the per-instance maps schemas and types,
 * validates every other property against the predefined tables or those maps, and finally checks
 * the pdfaid identification. The predefined string tables are parsed once, at class
 * initialization, into static maps.
 */
package com.daldevo.it.pdf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks the XMP metadata stream of a PDF/A document.
 */
final class XmpValidator {

    /**
     * Predefined schemas: the namespace URI, then the properties with their
     * value types. A leading {@code "+"} marks a schema or property that is
     * only predefined after PDF/A-1.
     */
    private static final String[][] predefinedSchemas = { //
            /* Dublin Core schema. */
            {"http://purl.org/dc/elements/1.1/", "contributor=Bag Text;coverage=Text;creator=Seq Text;" //
                    + "date=Seq Date;description=LangAlt;format=Text;identifier=Text;language=Bag Text;" //
                    + "publisher=Bag Text;relation=Bag Text;rights=LangAlt;source=Text;subject=Bag Text;" //
                    + "title=LangAlt;type=Bag Text"},
            /* XMP Basic schema. */
            {"http://ns.adobe.com/xap/1.0/", "Advisory=Bag Text;BaseURL=Text;CreateDate=Date;" //
                    + "CreatorTool=Text;Identifier=Bag Text;+Label=Text;MetadataDate=Date;ModifyDate=Date;" //
                    + "Nickname=Text;+Rating=Real;Thumbnails=Alt Thumbnail"},
            /* XMP Rights Management schema. */
            {"http://ns.adobe.com/xap/1.0/rights/", "Certificate=Text;Marked=Boolean;Owner=Bag Text;" //
                    + "UsageTerms=LangAlt;WebStatement=Text"},
            /* XMP Media Management schema. */
            {"http://ns.adobe.com/xap/1.0/mm/", "DerivedFrom=ResourceRef;DocumentID=Text;History=Seq ResourceEvent;" //
                    + "InstanceID=Text;LastURL=Text;ManagedFrom=ResourceRef;Manager=Text;ManageTo=Text;ManageUI=Text;" //
                    + "ManagerVariant=Text;RenditionClass=Text;RenditionParams=Text;RenditionOf=ResourceRef;" //
                    + "SaveID=Integer;VersionID=Text;Versions=Seq Version"},
            /* XMP Basic Job Ticket schema. */
            {"http://ns.adobe.com/xap/1.0/bj/", "JobRef=Bag Job"},
            /* XMP Paged-Text schema. */
            {"http://ns.adobe.com/xap/1.0/t/pg/", "MaxPageSize=Dimensions;NPages=Integer;+Fonts=Bag Font;" //
                    + "+Colorants=Seq Colorant;+PlateNames=Seq Text"},
            /* Adobe PDF schema. */
            {"http://ns.adobe.com/pdf/1.3/", "Keywords=Text;PDFVersion=Text;Producer=Text;+Trapped=Text"},
            /* Photoshop schema. */
            {"http://ns.adobe.com/photoshop/1.0/", "AuthorsPosition=Text;CaptionWriter=Text;Category=Text;City=Text;" //
                    + "Country=Text;Credit=Text;DateCreated=Date;Headline=Text;Instructions=Text;Source=Text;State=Text;" //
                    + "SupplementalCategories=Bag Text|Text;TransmissionReference=Text;Urgency=Integer"},
            /* TIFF schema. */
            {"http://ns.adobe.com/tiff/1.0/", "ImageWidth=Integer;ImageLength=Integer;BitsPerSample=Seq Integer;" //
                    + "Compression=Integer;PhotometricInterpretation=Integer;Orientation=Integer;SamplesPerPixel=Integer;" //
                    + "PlanarConfiguration=Integer;YCbCrSubSampling=Seq Integer;YCbCrPositioning=Integer;" //
                    + "XResolution=Rational;YResolution=Rational;ResolutionUnit=Integer;TransferFunction=Seq Integer;" //
                    + "WhitePoint=Seq Rational;PrimaryChromaticities=Seq Rational;YCbCrCoefficients=Seq Rational;" //
                    + "ReferenceBlackWhite=Seq Rational;DateTime=Date;ImageDescription=LangAlt;Make=Text;Model=Text;" //
                    + "Software=Text;Artist=Text;Copyright=LangAlt"},
            /* EXIF schema. */
            {"http://ns.adobe.com/exif/1.0/", "ExifVersion=Text;FlashpixVersion=Text;ColorSpace=Integer;" //
                    + "ComponentsConfiguration=Seq Integer;CompressedBitsPerPixel=Rational;PixelXDimension=Integer;" //
                    + "PixelYDimension=Integer;MakerNote=Text;UserComment=LangAlt;RelatedSoundFile=Text;" //
                    + "DateTimeOriginal=Date;DateTimeDigitized=Date;ExposureTime=Rational;FNumber=Rational;" //
                    + "ExposureProgram=Integer;SpectralSensitivity=Text;ISOSpeedRatings=Seq Integer;OECF=OECF;" //
                    + "ShutterSpeedValue=Rational;ApertureValue=Rational;BrightnessValue=Rational;" //
                    + "ExposureBiasValue=Rational;MaxApertureValue=Rational;SubjectDistance=Rational;" //
                    + "MeteringMode=Integer;LightSource=Integer;Flash=Flash;FocalLength=Rational;SubjectArea=Seq Integer;" //
                    + "FlashEnergy=Rational;SpatialFrequencyResponse=OECF;FocalPlaneXResolution=Rational;" //
                    + "FocalPlaneYResolution=Rational;FocalPlaneResolutionUnit=Integer;SubjectLocation=Seq Integer;" //
                    + "ExposureIndex=Rational;SensingMethod=Integer;FileSource=Integer;SceneType=Integer;" //
                    + "CFAPattern=CFAPattern;CustomRendered=Integer;ExposureMode=Integer;WhiteBalance=Integer;" //
                    + "DigitalZoomRatio=Rational;FocalLengthIn35mmFilm=Integer;SceneCaptureType=Integer;" //
                    + "GainControl=Integer;Contrast=Integer;Saturation=Integer;Sharpness=Integer;" //
                    + "DeviceSettingDescription=DeviceSettings;SubjectDistanceRange=Integer;ImageUniqueID=Text;" //
                    + "GPSVersionID=Text;GPSLatitude=GPSCoordinate;GPSLongitude=GPSCoordinate;GPSAltitudeRef=Integer;" //
                    + "GPSAltitude=Rational;GPSTimeStamp=Date;GPSSatellites=Text;GPSStatus=Text;GPSMeasureMode=Text;" //
                    + "GPSDOP=Rational;GPSSpeedRef=Text;GPSSpeed=Rational;GPSTrackRef=Text;GPSTrack=Rational;" //
                    + "GPSImgDirectionRef=Text;GPSImgDirection=Rational;GPSMapDatum=Text;GPSDestLatitude=GPSCoordinate;" //
                    + "GPSDestLongitude=GPSCoordinate;GPSDestBearingRef=Text;GPSDestBearing=Rational;" //
                    + "GPSDestDistanceRef=Text;GPSDestDistance=Rational;GPSProcessingMethod=Text;" //
                    + "GPSAreaInformation=Text;GPSDifferential=Integer"},
            /* Camera Raw schema. */
            {"+http://ns.adobe.com/camera-raw-settings/1.0/", "AutoBrightness=Boolean;AutoContrast=Boolean;" //
                    + "AutoExposure=Boolean;AutoShadows=Boolean;BlueHue=Integer;BlueSaturation=Integer;" //
                    + "Brightness=Integer;CameraProfile=Text;ChromaticAberrationB=Integer;ChromaticAberrationR=Integer;" //
                    + "ColorNoiseReduction=Integer;Contrast=Integer;CropTop=Real;CropLeft=Real;CropBottom=Real;" //
                    + "CropRight=Real;CropAngle=Real;CropWidth=Real;CropHeight=Real;CropUnits=Integer;Exposure=Real;" //
                    + "GreenHue=Integer;GreenSaturation=Integer;HasCrop=Boolean;HasSettings=Boolean;" //
                    + "LuminanceSmoothing=Integer;RawFileName=Text;RedHue=Integer;RedSaturation=Integer;" //
                    + "Saturation=Integer;Shadows=Integer;ShadowTint=Integer;Sharpness=Integer;" //
                    + "Temperature=Integer;Tint=Integer;ToneCurve=Seq Text;ToneCurveName=Text;" //
                    + "Version=Text;VignetteAmount=Integer;VignetteMidpoint=Integer;WhiteBalance=Text"},
            /* Exif Aux schema. */
            {"+http://ns.adobe.com/exif/1.0/aux/", "Lens=Text;SerialNumber=Text"},
            /* XMP Dynamic Media schema. */
            {"+http://ns.adobe.com/xmp/1.0/DynamicMedia/", //
                    "absPeakAudioFilePath=Text;album=Text;altTapeName=Text;altTimecode=Timecode;" //
                            + "artist=Text;audioModDate=Date;audioChannelType=Text;audioCompressor=Text;" //
                            + "audioSampleRate=Integer;audioSampleType=Text;beatSpliceParams=BeatSpliceStretch;" //
                            + "composer=Text;contributedMedia=Bag Media;copyright=Text;duration=Time;" //
                            + "engineer=Text;fileDataRate=Rational;genre=Text;instrument=Text;" //
                            + "introTime=Time;key=Text;logComment=Text;loop=Boolean;markers=Seq Marker;" //
                            + "metadataModDate=Date;numberOfBeats=Real;outCue=Time;projectRef=ProjectLink;" //
                            + "pullDown=Text;relativePeakAudioFilePath=Text;relativeTimestamp=Time;" //
                            + "releaseDate=Date;resampleParams=ResampleParams;scaleType=Text;scene=Text;" //
                            + "shotDate=Date;shotLocation=Text;shotName=Text;speakerPlacement=Text;" //
                            + "startTimecode=Timecode;stretchMode=Text;tapeName=Text;tempo=Real;" //
                            + "timeScaleParams=TimeScaleStretch;timeSignature=Text;trackNumber=Integer;" //
                            + "videoAlphaMode=Text;videoAlphaPremultipleColor=Colorant;videoAlphaUnityIsTransparent=Boolean;" //
                            + "videoColorSpace=Text;videoCompressor=Text;videoFieldOrder=Text;videoFrameRate=Text;" //
                            + "videoFrameSize=Dimensions;videoModDate=Date;videoPixelAspectRatio=Rational;" //
                            + "videoPixelDepth=Text"},
            /* PDF/A identification schema. */
            {"http://www.aiim.org/pdfa/ns/id/", "part=Integer;conformance=Text;amd=Text;+corr=Text;+rev=Integer"}};

    /**
     * Structured value types of the predefined schemas: the type name, then
     * its fields, keyed by namespace URI and field name separated by
     * {@code '|'}, with their value types.
     */
    private static final String[][] typeDefinitions = { //
            /* ResourceRef. */
            {"ResourceRef", "http://ns.adobe.com/xap/1.0/sType/ResourceRef#|instanceID=Text;" //
                    + "http://ns.adobe.com/xap/1.0/sType/ResourceRef#|documentID=Text;" //
                    + "http://ns.adobe.com/xap/1.0/sType/ResourceRef#|versionID=Text;" //
                    + "http://ns.adobe.com/xap/1.0/sType/ResourceRef#|renditionClass=Text;" //
                    + "http://ns.adobe.com/xap/1.0/sType/ResourceRef#|renditionParams=Text;" //
                    + "http://ns.adobe.com/xap/1.0/sType/ResourceRef#|manager=Text;" //
                    + "http://ns.adobe.com/xap/1.0/sType/ResourceRef#|managerVariant=Text;" //
                    + "http://ns.adobe.com/xap/1.0/sType/ResourceRef#|manageTo=Text;" //
                    + "http://ns.adobe.com/xap/1.0/sType/ResourceRef#|manageUI=Text"},
            /* ResourceEvent. */
            {"ResourceEvent", "http://ns.adobe.com/xap/1.0/sType/ResourceEvent#|action=Text;" //
                    + "http://ns.adobe.com/xap/1.0/sType/ResourceEvent#|instanceID=Text;" //
                    + "http://ns.adobe.com/xap/1.0/sType/ResourceEvent#|parameters=Text;" //
                    + "http://ns.adobe.com/xap/1.0/sType/ResourceEvent#|softwareAgent=Text;" //
                    + "http://ns.adobe.com/xap/1.0/sType/ResourceEvent#|when=Date;" //
                    + "http://ns.adobe.com/xap/1.0/sType/ResourceEvent#|changed=Text"},
            /* Version. */
            {"Version", "http://ns.adobe.com/xap/1.0/sType/Version#|comments=Text;" //
                    + "http://ns.adobe.com/xap/1.0/sType/Version#|event=ResourceEvent;" //
                    + "http://ns.adobe.com/xap/1.0/sType/Version#|modifyDate=Date;" //
                    + "http://ns.adobe.com/xap/1.0/sType/Version#|modifier=Text;" //
                    + "http://ns.adobe.com/xap/1.0/sType/Version#|version=Text"},
            /* Job. */
            {"Job", "http://ns.adobe.com/xap/1.0/sType/Job#|name=Text;" //
                    + "http://ns.adobe.com/xap/1.0/sType/Job#|id=Text;" //
                    + "http://ns.adobe.com/xap/1.0/sType/Job#|url=Text"},
            /* Dimensions. */
            {"Dimensions", "http://ns.adobe.com/xap/1.0/sType/Dimensions#|w=Real;" //
                    + "http://ns.adobe.com/xap/1.0/sType/Dimensions#|h=Real;" //
                    + "http://ns.adobe.com/xap/1.0/sType/Dimensions#|unit=Text"},
            /* Thumbnail. */
            {"Thumbnail", "http://ns.adobe.com/xap/1.0/g/img/|height=Integer;" //
                    + "http://ns.adobe.com/xap/1.0/g/img/|width=Integer;" //
                    + "http://ns.adobe.com/xap/1.0/g/img/|format=Text;" //
                    + "http://ns.adobe.com/xap/1.0/g/img/|image=Text"},
            /* Font. */
            {"Font", "http://ns.adobe.com/xap/1.0/sType/Font#|fontName=Text;" //
                    + "http://ns.adobe.com/xap/1.0/sType/Font#|fontFamily=Text;" //
                    + "http://ns.adobe.com/xap/1.0/sType/Font#|fontFace=Text;" //
                    + "http://ns.adobe.com/xap/1.0/sType/Font#|fontType=Text;" //
                    + "http://ns.adobe.com/xap/1.0/sType/Font#|versionString=Text;" //
                    + "http://ns.adobe.com/xap/1.0/sType/Font#|composite=Boolean;" //
                    + "http://ns.adobe.com/xap/1.0/sType/Font#|fontFileName=Text;" //
                    + "http://ns.adobe.com/xap/1.0/sType/Font#|childFontFiles=Seq Text"},
            /* Colorant. */
            {"Colorant", "http://ns.adobe.com/xap/1.0/g/|swatchName=Text;" //
                    + "http://ns.adobe.com/xap/1.0/g/|mode=Text;" //
                    + "http://ns.adobe.com/xap/1.0/g/|type=Text;" //
                    + "http://ns.adobe.com/xap/1.0/g/|cyan=Real;" //
                    + "http://ns.adobe.com/xap/1.0/g/|magenta=Real;" //
                    + "http://ns.adobe.com/xap/1.0/g/|yellow=Real;" //
                    + "http://ns.adobe.com/xap/1.0/g/|black=Real;" //
                    + "http://ns.adobe.com/xap/1.0/g/|red=Integer;" //
                    + "http://ns.adobe.com/xap/1.0/g/|green=Integer;" //
                    + "http://ns.adobe.com/xap/1.0/g/|blue=Integer;" //
                    + "http://ns.adobe.com/xap/1.0/g/|L=Real;" //
                    + "http://ns.adobe.com/xap/1.0/g/|A=Integer;" //
                    + "http://ns.adobe.com/xap/1.0/g/|B=Integer"},
            /* Flash. */
            {"Flash", "http://ns.adobe.com/exif/1.0/|Fired=Boolean;" //
                    + "http://ns.adobe.com/exif/1.0/|Return=Integer;" //
                    + "http://ns.adobe.com/exif/1.0/|Mode=Integer;" //
                    + "http://ns.adobe.com/exif/1.0/|Function=Boolean;" //
                    + "http://ns.adobe.com/exif/1.0/|RedEyeMode=Boolean"},
            /* OECF/SFR. */
            {"OECF", "http://ns.adobe.com/exif/1.0/|Columns=Integer;" //
                    + "http://ns.adobe.com/exif/1.0/|Rows=Integer;" //
                    + "http://ns.adobe.com/exif/1.0/|Names=Seq Text;" //
                    + "http://ns.adobe.com/exif/1.0/|Values=Seq Rational"},
            /* CFAPattern. */
            {"CFAPattern", "http://ns.adobe.com/exif/1.0/|Columns=Integer;" //
                    + "http://ns.adobe.com/exif/1.0/|Rows=Integer;" //
                    + "http://ns.adobe.com/exif/1.0/|Values=Seq Integer"},
            /* DeviceSettings. */
            {"DeviceSettings", "http://ns.adobe.com/exif/1.0/|Columns=Integer;" //
                    + "http://ns.adobe.com/exif/1.0/|Rows=Integer;" //
                    + "http://ns.adobe.com/exif/1.0/|Settings=Seq Text"},
            /* ProjectLink. */
            {"ProjectLink", "http://ns.adobe.com/xmp/1.0/DynamicMedia/|path=Text;" //
                    + "http://ns.adobe.com/xmp/1.0/DynamicMedia/|type=Text"},
            /* ResampleParams. */
            {"ResampleParams", "http://ns.adobe.com/xmp/1.0/DynamicMedia/|quality=Text"},
            /* Time. */
            {"Time", "http://ns.adobe.com/xmp/1.0/DynamicMedia/|value=Integer;" //
                    + "http://ns.adobe.com/xmp/1.0/DynamicMedia/|scale=Rational"},
            /* Timecode. */
            {"Timecode", "http://ns.adobe.com/xmp/1.0/DynamicMedia/|timeValue=Text;" //
                    + "http://ns.adobe.com/xmp/1.0/DynamicMedia/|timeFormat=Text"},
            /* TimeScaleStretch. */
            {"TimeScaleStretch", "http://ns.adobe.com/xmp/1.0/DynamicMedia/|quality=Text;" //
                    + "http://ns.adobe.com/xmp/1.0/DynamicMedia/|frameSize=Real;" //
                    + "http://ns.adobe.com/xmp/1.0/DynamicMedia/|frameOverlappingPercentage=Real"},
            /* BeatSpliceStretch. */
            {"BeatSpliceStretch", "http://ns.adobe.com/xmp/1.0/DynamicMedia/|useFileBeatsMarker=Boolean;" //
                    + "http://ns.adobe.com/xmp/1.0/DynamicMedia/|riseInDecibel=Real;" //
                    + "http://ns.adobe.com/xmp/1.0/DynamicMedia/|riseInTimeDuration=Time"},
            /* Media. */
            {"Media", "http://ns.adobe.com/xmp/1.0/DynamicMedia/|path=Text;" //
                    + "http://ns.adobe.com/xmp/1.0/DynamicMedia/|track=Text;" //
                    + "http://ns.adobe.com/xmp/1.0/DynamicMedia/|startTime=Time;" //
                    + "http://ns.adobe.com/xmp/1.0/DynamicMedia/|duration=Time;" //
                    + "http://ns.adobe.com/xmp/1.0/DynamicMedia/|managed=Boolean;" //
                    + "http://ns.adobe.com/xmp/1.0/DynamicMedia/|webStatement=Text"},
            /* Marker. */
            {"Marker", "http://ns.adobe.com/xmp/1.0/DynamicMedia/|startTime=Text|Time;" //
                    + "http://ns.adobe.com/xmp/1.0/DynamicMedia/|duration=Text|Time;" //
                    + "http://ns.adobe.com/xmp/1.0/DynamicMedia/|comment=Text;" //
                    + "http://ns.adobe.com/xmp/1.0/DynamicMedia/|name=Text;" //
                    + "http://ns.adobe.com/xmp/1.0/DynamicMedia/|location=Text;" //
                    + "http://ns.adobe.com/xmp/1.0/DynamicMedia/|target=Text;" //
                    + "http://ns.adobe.com/xmp/1.0/DynamicMedia/|type=Text"}};

    /**
     * Parses {@code predefinedSchemas}; entries marked with {@code "+"} are
     * only included if {@code all} is set.
     */
    private static Map<String, Map<String, String>> parseSchemas(boolean all) {
        // Splits each table row into a map from property name to value-type string, keyed by
        // namespace URI. For example, "contributor=Bag Text" becomes contributor mapped to "Bag
        // Text".
        Map<String, Map<String, String>> m = new HashMap<>();
        for (String[] sd : XmpValidator.predefinedSchemas) {
            String uri = sd[0];
            // A leading '+' on the URI drops the whole schema when all is false, so the Camera Raw
            // schema is absent from the PDF/A-1 table.
            if (uri.startsWith("+")) {
                if (!all)
                    continue;
                uri = uri.substring(1);
            }
            Map<String, String> fm = new HashMap<>();
            String[] props = sd[1].split(";");
            for (String prop : props) {
                // Only the first '=' is searched. Every table entry has one, so idx is never -1
                // here; an entry without '=' would make substring throw during class
                // initialization.
                int idx = prop.indexOf('=');
                String name = prop.substring(0, idx);
                // Per-property marker: with all false, "+Label=Text" is skipped, and with all true
                // it is stored as "Label" mapped to "Text".
                if (name.startsWith("+")) {
                    if (!all)
                        continue;
                    name = name.substring(1);
                }
                fm.put(name, prop.substring(idx + 1));
            }
            m.put(uri, fm);
        }
        return m;
    }

    /**
     * Builds the map from type name to its fields, with no '+' handling, so every part shares one
     * set of predefined types. Because the split is at the first '=', the key keeps the namespace,
     * the '|' and the field name, and a value such as "Text|Time" stays whole.
     */
    private static Map<String, Map<String, String>> parseTypes() {
        Map<String, Map<String, String>> m = new HashMap<>();
        for (String[] sd : XmpValidator.typeDefinitions) {
            Map<String, String> fm = new HashMap<>();
            String[] props = sd[1].split(";");
            for (String prop : props) {
                int idx = prop.indexOf('=');
                fm.put(prop.substring(0, idx), prop.substring(idx + 1));
            }
            m.put(sd[0], fm);
        }
        return m;
    }

    /**
     * Each value in an XMP packet.
     */
    sealed interface XmpValue permits TextValue, StructValue, ArrayValue {
    }

    /**
     * A simple value with its {@code xml:lang}, which is null if there is none.
     */
    record TextValue(String text, String lang) implements XmpValue {
    }

    /**
     * Fields of a structure in document order, each with its own namespace; unwrapValue builds
     * these and leaves out fields in the rdf namespace.
     */
    record StructValue(List<XmpProperty> properties) implements XmpValue {
    }

    /**
     * kind is the local name of the rdf container, "Seq", "Bag" or "Alt", as set by readValue;
     * items keep the order of their rdf:li elements.
     */
    record ArrayValue(String kind, List<XmpValue> items) implements XmpValue {
    }

    /**
     * namespace is the resolved URI that every check compares against. prefix appears only in
     * messages and in the prefix rules, and value may nest to any depth the parser produced.
     */
    record XmpProperty(String namespace, String prefix, String name, XmpValue value) {
    }

    /**
     * Namespace of the extension schema container: checkProperty skips its properties and
     * checkExtensionSchemas reads them.
     */
    static final String extensionNamespace = "http://www.aiim.org/pdfa/ns/extension/";

    /**
     * Every field of an extension schema structure must be in this namespace, or
     * checkExtensionSchema reports it and ignores it.
     */
    static final String schemaNamespace = "http://www.aiim.org/pdfa/ns/schema#";

    /**
     * Namespace required for each field of an extension property definition.
     */
    static final String propertyNamespace = "http://www.aiim.org/pdfa/ns/property#";

    /**
     * Namespace required for each field of an extension value type definition.
     */
    static final String typeNamespace = "http://www.aiim.org/pdfa/ns/type#";

    /**
     * Namespace required for each field of an extension field definition.
     */
    static final String fieldNamespace = "http://www.aiim.org/pdfa/ns/field#";

    /**
     * checkIdentification looks for pdfaid properties under this URI. The same URI is a row of
     * predefinedSchemas, so checkProperty also type-checks part and conformance.
     */
    static final String idPredefinedSchemaNamespace = "http://www.aiim.org/pdfa/ns/id/";

    /**
     * Properties described by the extension schemas of the packet. The outer
     * key is the namespace URI, the inner key the property name, and the
     * value the value type.
     */
    private final Map<String, Map<String, String>> schemas = new HashMap<>();

    /**
     * The predefined schemas of PDF/A-1.
     */
    private static final Map<String, Map<String, String>> standardSchemas = parseSchemas(false);

    /**
     * The predefined schemas of the later parts.
     */
    private static final Map<String, Map<String, String>> allSchemas = parseSchemas(true);

    /**
     * Value types described by the extension schemas of the packet. The outer
     * key is the type name, the inner key the namespace URI and field name
     * (separated by {@code '|'}), and the value the value type.
     */
    private final Map<String, Map<String, String>> types = new HashMap<>();

    /**
     * Predefined structure types, keyed by type name; matchesValue looks here before the extension
     * types, so a predefined name cannot be redefined by the packet.
     */
    private static final Map<String, Map<String, String>> predefinedTypes = parseTypes();

    /**
     * The PDF/A part checked.
     */
    private final int part;

    /**
     * The conformance level checked.
     */
    private final char level;

    /**
     * Receives each violation as a clause label and a message. One check can report many
     * violations, and nothing here stops after the first one.
     */
    private final ComplianceChecker.ViolationSink reporter;

    /**
     * The predefined schemas of the part checked.
     */
    private final Map<String, Map<String, String>> knownSchemas;

    /**
     * Any part other than 1, including values beyond the defined parts, selects the wider table
     * with the '+' entries.
     */
    private XmpValidator(int part, char level, ComplianceChecker.ViolationSink reporter) {
        this.part = part;
        this.level = level;
        this.reporter = reporter;
        this.knownSchemas = part == 1 ? standardSchemas : allSchemas;
    }

    /**
     * Chooses the clause of PDF/A-1 or the one of the later parts.
     */
    private String forPart(String s1, String s2) {
        // For example, part 2 yields s2 and part 1 yields s1.
        return part == 1 ? s1 : s2;
    }

    /**
     * Reports the violations in the XMP metadata of the document.
     */
    static void check(CoreDocument pdf, int part, char level, ComplianceChecker.ViolationSink reporter) {
        // One validator per call, so the schemas and types maps start empty and extension
        // definitions never carry over between documents.
        XmpValidator v = new XmpValidator(part, level, reporter);

        // A missing catalog and a missing Metadata entry both leave mdi null, which leads to the
        // missing-metadata branch below.
        var ds = pdf.getRootDictionary();
        var mdi = ds == null ? null : ds.getDirectValue(PdfKey.of("Metadata"));
        // The same label serves the filter, unreadable-stream and missing-stream messages.
        String referenceInvokation = v.forPart("6.7.2 Properties", "6.6.2.1 General");
        // Only a stream counts as metadata; an entry of any other object type is reported as
        // missing.
        if (mdi instanceof PdfStream mds) {
            var mdd = mds.getDictionary();
            // The mere presence of Filter is reported. Decoding and all later checks still run, so
            // a filtered but readable stream can produce further violations too.
            if (mdd.hasKey(PdfKey.of("Filter")))
                reporter.violation(referenceInvokation, //
                        "the metadata stream is filtered; PDF/A requires it in the clear");
            // Any RuntimeException while decoding reports the stream as unreadable and returns, so
            // the identification check does not run in that case.
            byte[] x2;
            try {
                StreamDecoder sd = new StreamDecoder(mds);
                sd.decode();

                var x1 = sd.decodedBytes();
                x2 = x1.toArray();
            } catch (RuntimeException ex) {
                reporter.violation(referenceInvokation, //
                        "the metadata stream cannot be read");
                return;
            }

            // Conversion comes before parsing and before the header check, because the header
            // regex reads bytes as Latin-1 and only finds single-byte ASCII markup.
            x2 = decodeToUtf8(x2);

            // Null covers both a parse failure and a packet without rdf:RDF; the method then
            // returns without checking identification.
            List<XmpProperty> properties = parseXmp(x2);
            if (properties == null) {
                reporter.violation(v.forPart("6.7.9 Validation", "6.6.2.1 General"), //
                        "the metadata stream is not well-formed XMP");
                return;
            }

            // The header check runs only after the packet has parsed, and on the converted bytes.
            v.checkPacketHeader(x2);

            // Extension schemas are read first so that the properties they describe are recognized.
            v.checkExtensionSchemas(properties);

            // Every top-level property is visited, including those in the container namespace,
            // which checkProperty returns from at once.
            for (var property : properties)
                v.checkProperty(property);

            // Identification is read only from top-level properties, after all other checks have
            // reported.
            v.checkIdentification(properties);

            // Only PDF/A-1 compares the document information dictionary with the parsed
            // properties.
            if (part == 1)
                DocInfoChecker.checkDocumentInfo(pdf.getInfoDict(), properties, reporter);
        } else {
            // Missing metadata also runs checkIdentification with null, which adds a violation for
            // pdfaid:part and one for pdfaid:conformance, giving three in all.
            reporter.violation(referenceInvokation, "the catalog has no XMP metadata stream");
            v.checkIdentification(null);
        }
    }

    /**
     * The XMP packet header must have no {@code bytes} or {@code encoding}
     * attribute.
     */
    private void checkPacketHeader(byte[] x) {
        // ISO-8859-1 maps each byte to exactly one char, so the regex can scan arbitrary bytes
        // without any decoding error.
        String p = new String(x, StandardCharsets.ISO_8859_1);
        // Finds the first xpacket processing instruction whose attributes contain begin=, and
        // captures the attribute text. The text may not contain '?'. If no such header exists,
        // nothing is reported here.
        Matcher m = Pattern.compile("<\\?xpacket\\s+([^?]*\\bbegin\\s*=[^?]*)\\?>").matcher(p);
        if (!m.find())
            return;

        String a = m.group(1);
        // The word boundary keeps a name such as xbytes= from matching, since x and b are both
        // word characters.
        if (Pattern.compile("\\bbytes\\s*=").matcher(a).find()) {
            reporter.violation(forPart("6.7.5 XMP header", "6.6.2.1 General"), //
                    "the XMP packet header has a bytes attribute");
        }
        if (Pattern.compile("\\bencoding\\s*=").matcher(a).find()) {
            reporter.violation(forPart("6.7.5 XMP header", "6.6.2.1 General"), //
                    "the XMP packet header has an encoding attribute");
        }
    }

    /**
     * Checks {@code pdfaid:part} and {@code pdfaid:conformance} against the
     * part and level checked; {@code properties} is null if there is no
     * metadata.
     */
    private void checkIdentification(List<XmpProperty> properties) {
        String clause = forPart("6.7.11 Version and conformance level identification",
                "6.6.4 Version and conformance level identification");

        // Both stay null when the property is absent. When one appears more than once, the last
        // occurrence wins.
        String p = null;
        String c = null;
        if (properties != null) {
            for (var pr : properties) {
                // The match is by namespace URI, so a property under another prefix bound to this
                // URI is still read, but the prefix is reported.
                if (!XmpValidator.idPredefinedSchemaNamespace.equals(pr.namespace))
                    continue;
                if (!"pdfaid".equals(pr.prefix)) {
                    reporter.violation(clause, //
                            "the PDF/A identification uses the prefix " + pr.prefix + " rather than pdfaid");
                }

                // A non-text value yields null and overwrites any earlier value, so it is reported
                // as not declared.
                var vs = XmpValidator.textValue(pr.value);
                String trimmed = vs == null ? null : vs.trim();

                if ("part".equals(pr.name))
                    p = trimmed;
                else if ("conformance".equals(pr.name))
                    c = trimmed;
            }
        }

        // The comparison is on strings after trimming: for part 2, " 2 " passes, while "02" fails
        // because it is not equal to "2".
        if (p == null)
            reporter.violation(clause, "the metadata does not declare pdfaid:part");
        else if (!p.equals(String.valueOf(part)))
            reporter.violation(clause, "pdfaid:part is " + p + ", not " + part);

        // A and B are accepted for every part, and U only for parts above 1. Then, because &&
        // binds tighter than ||, checking level A requires "A", checking U accepts "U" or "A", and
        // checking B accepts any accepted value. For example, level U with "B" is reported.
        if (c == null)
            reporter.violation(clause, "the metadata does not declare pdfaid:conformance");
        else if (!(c.equals("A") || c.equals("B") || (part > 1 && c.equals("U"))))
            reporter.violation(clause, "pdfaid:conformance is " + c + ", which PDF/A-" + part + " does not define");
        else if (level == 'A' && !c.equals("A") || level == 'U' && !c.equals("U") && !c.equals("A"))
            reporter.violation(clause, "pdfaid:conformance is " + c + ", so the file does not claim level " + level);
    }

    /**
     * Checks that a property belongs to a predefined schema or to an
     * extension schema, and that its value fits its value type.
     */
    private void checkProperty(XmpProperty property) {
        // Clause label for unknown properties and for ill-typed values.
        String clause = forPart("6.7.2 Properties", "6.6.2.3.1 General");
        // Container properties are validated by checkExtensionSchemas instead.
        if (XmpValidator.extensionNamespace.equals(property.namespace))
            return;

        // The predefined table is tried first, so an extension schema cannot change the type of a
        // predefined property. It is consulted only when the namespace or the name is missing
        // there; for example, pdf:Trapped in PDF/A-1 needs an extension description.
        Map<String, String> pd = knownSchemas.get(property.namespace);
        String type = pd == null ? null : pd.get(property.name);
        if (type == null) {
            Map<String, String> ed = schemas.get(property.namespace);
            type = ed == null ? null : ed.get(property.name);
            if (type == null) {
                reporter.violation(clause, "the XMP property " + property.prefix + ":" + property.name
                        + " is in no predefined schema and no extension schema describes it");
                return;
            }

            // A value type that is not known cannot be checked.
            if (!isKnownType(type))
                return;
        }

        // Predefined types reach this call without the isKnownType check; the message names the
        // type string as written.
        if (!matchesValue(property.value, type, 0)) {
            reporter.violation(clause, //
                    "the XMP property " + property.prefix + ":" + property.name + " is not a valid " + type);
        }
    }

    /**
     * Whether it is a value type.
     */
    private boolean isKnownType(String type) {
        // A type with '|' after its first character is accepted as known without looking at its
        // alternatives, for example "Text|Time".
        if (type.indexOf('|') > 0) {
            return true;
        }

        String baseType = type;
        // Removes one four-character container prefix, so "Seq Integer" becomes "Integer". "Bag
        // Seq Text" leaves "Seq Text", which no table holds, so that type counts as unknown.
        if (baseType.startsWith("Bag ") || baseType.startsWith("Seq ") || baseType.startsWith("Alt "))
            baseType = baseType.substring(4);
        if (XmpValidator.valuePatterns.containsKey(baseType)) {
            return true;
        }
        if (baseType.equals("LangAlt") || baseType.equals("Lang Alt")) {
            return true;
        }
        // Extension types hold everything the packet defines, because checkExtensionSchemas has
        // finished before any checkProperty call.
        if (XmpValidator.predefinedTypes.containsKey(baseType)) {
            return true;
        }
        if (types.containsKey(baseType)) {
            return true;
        }
        return false;
    }

    /**
     * Maps primitive type names to patterns. matchesValue applies them with matches(), so the
     * whole trimmed text must fit.
     */
    private static final Map<String, Pattern> valuePatterns = new HashMap<>();

    /**
     * Maps each container namespace to the only prefix allowed for it; checkContainerEntry uses
     * it.
     */
    private static final Map<String, String> reservedPrefixes;

    static {
        // Matches any text.
        Pattern anyText = Pattern.compile("(?s).*");
        // Every text-like type accepts any string, including the empty string and line breaks,
        // because of the (?s) flag.
        String[] textTypes = {"Text", "URI", "URL", "AgentName", "ProperName", "MIMEType", "Locale",
                "RenditionClass", "XPath", "GUID", "Choice", "Open Choice", "Closed Choice"};
        for (String s : textTypes) {
            valuePatterns.put(s, anyText);
        }
        // Optionally signed decimal digits.
        valuePatterns.put("Integer", Pattern.compile("[+-]?\\d+"));

        // Optionally signed decimal number with an optional decimal point.
        valuePatterns.put("Real", Pattern.compile("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)"));

        // Two integers separated by a slash.
        valuePatterns.put("Rational", Pattern.compile("[+-]?\\d+/[+-]?\\d+"));

        // Case-sensitive: "true" fails, and " True " passes only because the text is trimmed
        // first.
        valuePatterns.put("Boolean", Pattern.compile("True|False"));

        // The ISO 8601 form; the values of the fields are not checked.
        valuePatterns.put("Date", Pattern.compile("\\d{4}(-\\d{2}(-\\d{2}(T\\d{2}:\\d{2}(:\\d{2}(\\.\\d+)?)?(Z|[+-]\\d{2}:\\d{2})?)?)?)?"));

        // Degrees of one to three digits, a comma, minutes of one or two digits, then either a
        // decimal fraction of minutes or a comma and seconds, and a direction letter. For example,
        // "12,34.5N" and "12,34,56E" both match.
        valuePatterns.put("GPSCoordinate", Pattern.compile("\\d{1,3},\\d{1,2}(\\.\\d+|,\\d{1,2})[NSEW]"));

        // Map.of gives an immutable map of the five container namespaces to their prefixes.
        reservedPrefixes = Map.of( //
                "http://www.aiim.org/pdfa/ns/extension/", "pdfaExtension",
                "http://www.aiim.org/pdfa/ns/schema#", "pdfaSchema",
                "http://www.aiim.org/pdfa/ns/property#", "pdfaProperty",
                "http://www.aiim.org/pdfa/ns/type#", "pdfaType",
                "http://www.aiim.org/pdfa/ns/field#", "pdfaField");
    }

    /**
     * Whether the value matches the type. Values nested too deep and types
     * that are not known are taken as matching.
     */
    private boolean matchesValue(XmpValue value, String type, int nestDepth) {
        // Beyond depth 16 everything matches. This bounds the recursion for extension types whose
        // fields refer back to themselves.
        if (nestDepth > 16)
            return true;

        // Alternative types.
        if (type.indexOf('|') > 0) {
            // Each alternative is tried on its own. For example, "Bag Text|Text" accepts either a
            // Bag of text or a plain text.
            String[] alternatives = type.split("\\|");
            for (String alternative : alternatives) {
                if (matchesValue(value, alternative, nestDepth + 1))
                    return true;
            }
            return false;
        }

        // Primitive types.
        var ps = XmpValidator.valuePatterns.get(type);
        // A primitive type accepts only a TextValue, so an array or structure fails. The text is
        // trimmed, so " 42 " is a valid Integer.
        if (ps != null)
            return value instanceof XmpValidator.TextValue tv && ps.matcher(tv.text.trim()).matches();

        // Language alternatives.
        if (type.equals("LangAlt") || type.equals("Lang Alt")) {
            // A language alternative must be an Alt array whose items are all text with an
            // xml:lang; an empty Alt passes.
            if (!(value instanceof XmpValidator.ArrayValue ar) || !ar.kind.equals("Alt"))
                return false;
            for (var item : ar.items) {
                if (!(item instanceof XmpValidator.TextValue tv && tv.lang != null))
                    return false;
            }
            return true;
        }
        // The first three characters give the required array kind and the part after the space
        // gives the item type. A Bag for "Seq Integer" fails even if its items are integers, and
        // an empty array of the right kind passes.
        if (type.startsWith("Bag ") || type.startsWith("Seq ") || type.startsWith("Alt ")) {
            if (!(value instanceof XmpValidator.ArrayValue ar && ar.kind.equals(type.substring(0, 3))))
                return false;

            for (var item : ar.items) {
                if (!matchesValue(item, type.substring(4), nestDepth + 1))
                    return false;
            }
            return true;
        }

        // A type found in neither map cannot be checked and counts as a match.
        Map<String, String> tm = predefinedTypes.get(type);
        if (tm == null) {
            tm = types.get(type);
            if (tm == null)
                return true;
        }

        // Structures.
        if (!(value instanceof XmpValidator.StructValue st))
            return false;

        // Every field must be a known one of a fitting value.
        for (var sp : st.properties) {
            // The key takes the same namespace|name form that parseTypes and checkExtensionField
            // store. Absent fields are allowed but unknown fields fail, so a Dimensions with only
            // w and h passes.
            String t = tm.get(sp.namespace() + "|" + sp.name());
            if (t == null || !matchesValue(sp.value, t, nestDepth + 1))
                return false;
        }
        return true;
    }

    /**
     * Reads the extension schemas of the extension schema container.
     */
    private void checkExtensionSchemas(List<XmpProperty> properties) {
        // Clause label for every violation found in the container.
        String clause = forPart("6.7.8 Extension schemas", "6.6.2.3.3 Extension schema container schemas");

        for (var property : properties) {
            if (!XmpValidator.extensionNamespace.equals(property.namespace))
                continue;
            // The prefix check runs before the name check, so even properties other than schemas
            // have their prefixes checked.
            checkContainerEntry(property, clause, 0);

            // Only pdfaExtension:schemas belongs to the container.
            if (!"schemas".equals(property.name)) {
                reporter.violation(clause, //
                        "pdfaExtension:" + property.name + " is not part of the extension schema container");
                continue;
            }

            // A value that is not a Bag is reported and its content is left unread, so no
            // extension schema from it is recorded.
            if (!(property.value instanceof XmpValidator.ArrayValue ar && ar.kind.equals("Bag"))) {
                reporter.violation(clause, //
                        "pdfaExtension:schemas is not a Bag");
                continue;
            }
            // Each Bag item is one schema description, whatever its structure.
            for (var ai : ar.items) {
                checkExtensionSchema(ai, clause);
            }
        }
    }

    /**
     * Checks the prefixes of the container's namespaces, also in nested
     * values.
     */
    private void checkContainerEntry(XmpValidator.XmpProperty pr, String clause, int nestDepth) {
        // Only the container namespaces have a required prefix; fields in other namespaces pass
        // this check unexamined.
        String prefix2 = XmpValidator.reservedPrefixes.get(pr.namespace);
        if (prefix2 != null && !prefix2.equals(pr.prefix)) {
            reporter.violation(clause, //
                    "the extension schema container writes the " + prefix2 + " namespace with the prefix " + pr.prefix);
        }

        // The prefix check above still applies at the cut-off depth; only the descent stops.
        if (nestDepth > 16)
            return;

        var x = pr.value;
        // The descent goes into structure fields and into structure items of arrays. Text items
        // and arrays directly inside arrays are not visited.
        if (x instanceof XmpValidator.StructValue st) {
            for (var sp : st.properties) {
                checkContainerEntry(sp, clause, nestDepth + 1);
            }
        } else if (x instanceof XmpValidator.ArrayValue ar) {
            for (var ae : ar.items) {
                if (ae instanceof XmpValidator.StructValue str) {
                    for (var st : str.properties) {
                        checkContainerEntry(st, clause, nestDepth + 1);
                    }
                }
            }
        }
    }

    /**
     * Checks an extension schema and records the properties and value types
     * it describes.
     */
    private void checkExtensionSchema(XmpValue definition, String clause) {
        // A non-structure is reported and records nothing.
        if (!(definition instanceof StructValue)) {
            reporter.violation(clause, "an extension schema is not a structure");
            return;
        }
        var ps = ((StructValue) definition).properties;

        // schema and prefix only need to be text and are not stored; namespaceURI is kept trimmed.
        // For repeated fields, the last one wins.
        boolean schemaText = false;
        boolean prefixText = false;
        String namespaceUri = null;
        XmpValue values = null;
        XmpValue valueTypes = null;
        for (var p : ps) {
            // Fields in other namespaces are reported and skipped, so they cannot set any of the
            // values below.
            if (!XmpValidator.schemaNamespace.equals(p.namespace)) {
                reporter.violation(clause, "an extension schema has the field " + p.prefix + ":" + p.name
                        + ", which is not in the pdfaSchema namespace");
                continue;
            }
            switch (p.name) {
                case "schema":
                    schemaText = p.value instanceof TextValue;
                    break;
                case "namespaceURI":
                    var vs = XmpValidator.textValue(p.value);
                    namespaceUri = vs == null ? null : vs.trim();
                    break;
                case "prefix":
                    prefixText = p.value instanceof TextValue;
                    break;
                case "property":
                    values = p.value;
                    break;
                case "valueType":
                    valueTypes = p.value;
                    break;
                default:
                    reporter.violation(clause, "pdfaSchema:" + p.name + " is not a field of an extension schema");
            }
        }
        // A single combined violation covers any of the three missing fields.
        if (!schemaText || namespaceUri == null || !prefixText)
            reporter.violation(clause, "an extension schema lacks its schema, namespaceURI or prefix");

        // Schemas sharing a namespace share one map, and a later property of the same name
        // overwrites an earlier one. A missing namespaceURI files them under the empty string. The
        // map is created even when no properties follow.
        Map<String, String> pm = schemas.computeIfAbsent(namespaceUri == null ? "" : namespaceUri,
                k -> new HashMap<>());

        if (values != null) {
            // The property list must be a Seq; each item is passed to checkExtensionProperty,
            // which writes into pm.
            if (values instanceof XmpValidator.ArrayValue seq && seq.kind.equals("Seq")) {
                for (var item : seq.items) {
                    XmpValidator.this.checkExtensionProperty(item, pm, clause);
                }
            } else {
                reporter.violation(clause, "pdfaSchema:property is not a Seq");
            }
        }
        if (valueTypes != null) {
            // Each item of a Seq is passed to checkExtensionType, which writes into the instance
            // map types.
            if (valueTypes instanceof XmpValidator.ArrayValue seq && seq.kind.equals("Seq")) {
                for (var item : seq.items) {
                    XmpValidator.this.checkExtensionType(item, clause);
                }
            } else {
                reporter.violation(clause, "pdfaSchema:valueType is not a Seq");
            }
        }
    }

    /**
     * Checks an extension property definition and records its value type in
     * {@code pm}, {@code Text} if it has none.
     */
    private void checkExtensionProperty(XmpValue definition, Map<String, String> pm, String clause) {
        // A non-structure is reported and records nothing in pm.
        if (!(definition instanceof XmpValidator.StructValue str)) {
            reporter.violation(clause, //
                    "an extension property definition is not a structure");
            return;
        }
        var fields = str.properties;

        String name = null;
        String valueType = null;
        String category = null;
        boolean descriptionValue = false;
        for (var field : fields) {
            if (!XmpValidator.propertyNamespace.equals(field.namespace)) {
                reporter.violation(clause, "an extension property definition has the field " + field.prefix + ":"
                        + field.name + ", which is not in the pdfaProperty namespace");
                continue;
            }

            // A non-text field value trims to null and so counts as absent.
            var vs = XmpValidator.textValue(field.value);
            String trimmed = vs == null ? null : vs.trim();

            switch (field.name) {
                case "name":
                    name = trimmed;
                    break;
                case "valueType":
                    valueType = trimmed;
                    break;
                case "category":
                    category = trimmed;
                    break;
                case "description":
                    // Any text counts as a description, the empty string included, because only
                    // null fails.
                    descriptionValue = trimmed != null;
                    break;
                default:
                    reporter.violation(clause,
                            "pdfaProperty:" + field.name + " is not a field of an extension property definition");
            }
        }
        // A single combined violation covers any missing field.
        if (name == null || valueType == null || category == null || !descriptionValue) {
            reporter.violation(clause, //
                    "an extension property definition lacks its name, valueType, category or description");
        }
        // The comparison is exact and case-sensitive after trimming, so "Internal" is reported.
        if (category != null && !(category.equals("internal") || category.equals("external"))) {
            reporter.violation(clause, //
                    "an extension property's category is " + category + ", not internal or external");
        }
        if (name != null) {
            // Without a name nothing is recorded. Without a valueType the property is recorded as
            // Text: a definition named Foo with no valueType maps Foo to "Text" and also reports
            // the missing field.
            pm.put(name, valueType == null ? "Text" : valueType);
        }
    }

    /**
     * Checks an extension value type definition and records its fields in
     * {@code types}.
     */
    private void checkExtensionType(XmpValue definition, String clause) {
        // A non-structure is reported, and no type is recorded.
        if (!(definition instanceof XmpValidator.StructValue str)) {
            reporter.violation(clause, //
                    "an extension value type definition is not a structure");
            return;
        }
        var fields = str.properties;

        // prefix and description need only be text; type and namespaceURI are kept trimmed.
        String typeName = null;
        String namespaceUriValue = null;
        boolean prefixValue = false;
        boolean descriptionValue = false;
        XmpValue fieldValue = null;
        for (var field : fields) {
            if (!XmpValidator.typeNamespace.equals(field.namespace)) {
                reporter.violation(clause,
                        "an extension value type has the field " + field.prefix + ":" + field.name
                                + ", which is not in the pdfaType namespace");
                continue;
            }

            var vs = XmpValidator.textValue(field.value);
            String trimmed = vs == null ? null : vs.trim();

            switch (field.name) {
                case "type":
                    typeName = trimmed;
                    break;
                case "namespaceURI":
                    namespaceUriValue = trimmed;
                    break;
                case "prefix":
                    prefixValue = trimmed != null;
                    break;
                case "description":
                    descriptionValue = trimmed != null;
                    break;
                case "field":
                    fieldValue = field.value;
                    break;
                default:
                    reporter.violation(clause, "pdfaType:" + field.name + " is not a field of a value type");
            }
        }
        // A single combined violation covers any missing field.
        if (typeName == null || namespaceUriValue == null || !prefixValue || !descriptionValue || fieldValue == null) {
            reporter.violation(clause, //
                    "an extension value type lacks its type, namespaceURI, prefix, description or field");
        }

        // fm is fresh for each definition. A type recorded without fields maps to an empty map,
        // and matchesValue then accepts only structures with no fields.
        Map<String, String> fm = new HashMap<>();
        if (fieldValue != null) {
            // The field list must be a Seq; each item is passed to checkExtensionField with the
            // type's namespace.
            if (fieldValue instanceof ArrayValue seq && seq.kind.equals("Seq")) {
                for (var item : seq.items) {
                    XmpValidator.this.checkExtensionField(item, namespaceUriValue, fm, clause);
                }
            } else {
                reporter.violation(clause, "pdfaType:field is not a Seq");
            }
        }
        // A later type of the same name replaces an earlier one. A name that is also predefined is
        // stored, but matchesValue never reaches it.
        if (typeName != null)
            types.put(typeName, fm);
    }

    /**
     * Checks an extension field definition and records its value type in
     * {@code fm}, {@code Text} if it has none.
     */
    private void checkExtensionField(XmpValue definition, String namespaceUriValue, Map<String, String> fm, String clause) {
        // A non-structure is reported and records nothing in fm.
        if (!(definition instanceof StructValue)) {
            reporter.violation(clause, //
                    "an extension field definition is not a structure");
            return;
        }
        var fields = ((StructValue) definition).properties;

        String name = null;
        String valueType = null;
        boolean descriptionValue = false;
        // Repeated fields overwrite each other, so the last one wins.
        for (var field : fields) {
            if (!XmpValidator.fieldNamespace.equals(field.namespace)) {
                reporter.violation(clause,
                        "an extension field definition has the field " + field.prefix + ":" + field.name
                                + ", which is not in the pdfaField namespace");
                continue;
            }

            var vs = XmpValidator.textValue(field.value);
            String trimmed = vs == null ? null : vs.trim();

            switch (field.name) {
                case "name":
                    name = trimmed;
                    break;
                case "valueType":
                    valueType = trimmed;
                    break;
                case "description":
                    descriptionValue = trimmed != null;
                    break;
                default:
                    reporter.violation(clause, "pdfaField:" + field.name + " is not a field of a field definition");
            }
        }
        // A single combined violation covers any missing field.
        if (name == null || valueType == null || !descriptionValue) {
            reporter.violation(clause, "an extension field definition lacks its name, valueType or description");
        }
        if (name != null) {
            // The key matches the namespace|name form that matchesValue builds from structure
            // fields. With namespace U, name w and type Real, the entry is "U|w" mapped to "Real";
            // a missing namespace gives "|w".
            fm.put((namespaceUriValue == null ? "" : namespaceUriValue) + "|" + name,
                    valueType == null ? "Text" : valueType);
        }
    }

    /**
     * Converts UTF-16 or UTF-32 XMP bytes, recognized by their byte order
     * mark or by the zero bytes around the first character, to UTF-8. Other
     * input, or UTF-32 with an invalid code point, is returned unchanged.
     */
    static byte[] decodeToUtf8(byte[] x) {
        int size;
        boolean bigEndian;
        // UTF-32 big-endian: two zero bytes, then either 00 followed by '<', or FE as in the mark
        // 00 00 FE FF. The UTF-32 tests come first, because FF FE 00 00 would also pass the UTF-16
        // little-endian test.
        if (x.length >= 4 && x[0] == 0 && x[1] == 0 //
                && ((x[2] == 0 && x[3] == '<') || x[2] == (byte) 0xFE)) {
            size = 4;
            bigEndian = true;
        } else if ((x.length >= 4 && x[1] == 0 && x[2] == 0 && x[3] == 0 && x[0] != 0) //
                || (x.length >= 4 && x[0] == (byte) 0xFF && x[1] == (byte) 0xFE && x[2] == 0 && x[3] == 0)) {
            // UTF-32 little-endian: a nonzero byte followed by three zeros, as in '<' 00 00 00, or
            // the mark FF FE 00 00.
            size = 4;
            bigEndian = false;
        } else if (x.length >= 2 && ((x[0] == 0 && x[1] != 0) //
                || (x[0] == (byte) 0xFE && x[1] == (byte) 0xFF))) {
            // UTF-16 big-endian: a zero byte before a nonzero one, as in 00 '<', or the mark FE
            // FF.
            size = 2;
            bigEndian = true;
        } else if (x.length >= 2 && ((x[0] != 0 && x[1] == 0) //
                || (x[0] == (byte) 0xFF && x[1] == (byte) 0xFE))) {
            // UTF-16 little-endian: a nonzero byte before a zero, as in '<' 00, or the mark FF FE.
            size = 2;
            bigEndian = false;
        } else
            return x;

        // Initial capacity is the number of code units.
        var s = new StringBuilder(x.length / size);
        int i = 0;
        // Trailing bytes that do not fill a unit are dropped; for example, 7 bytes of UTF-16 yield
        // three chars.
        while (i + size <= x.length) {
            int c = 0;
            for (int j = 0; j < size; j++)
                c = c << 8 | x[i + (bigEndian ? j : size - 1 - j)] & 0xFF;
            if (size == 4) {
                // A first significant byte of 0x80 or more sets the int sign bit and makes c
                // negative. Either failure returns the original bytes and discards the chars built
                // so far.
                if (c < 0 || c > 0x10FFFF)
                    return x;
                s.appendCodePoint(c);
            } else
                s.append((char) c);
            i += size;
        }
        // A byte order mark, if present, stays as U+FEFF at the start and is encoded as three
        // UTF-8 bytes.
        return s.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Parses an XMP packet into the properties of its {@code rdf:Description}
     * elements; null if it is not well-formed or has no {@code rdf:RDF}
     * element.
     */
    static List<XmpProperty> parseXmp(byte[] packet) {
        XmlDocument doc;
        try {
            // Any RuntimeException from the parser means not well-formed, and check reports it
            // that way.
            doc = new XmlParser(ReadOnlySpanStream.of(packet)).parse();
        } catch (RuntimeException ex) {
            return null;
        }
        if (doc == null)
            return null;

        // Search starts at the document node, at depth 0.
        ElementNode root = findRdfRoot(doc.getRoot(), 0);
        if (root == null) {
            return null;
        }

        // The properties are held by the rdf:Description children of rdf:RDF.
        List<XmpValidator.XmpProperty> ps = new ArrayList<>();
        // Only direct rdf:Description children of rdf:RDF contribute, and their properties are
        // concatenated in order. An rdf:RDF without any gives an empty list, not null.
        for (var ch : childElements(root)) {
            if ("http://www.w3.org/1999/02/22-rdf-syntax-ns#".equals(namespaceUri(ch))
                    && "Description".equals(localName(ch))) {
                ps.addAll(extractProperties(ch));
            }
        }
        return ps;
    }

    /**
     * Finds the first {@code rdf:RDF} element, searching at most 8 levels
     * deep; null if there is none.
     */
    private static ElementNode findRdfRoot(XmlNode n, int depth) {
        // The depth counts from the node passed by parseXmp, so elements below level 8 are not
        // examined.
        if (n == null || depth > 8)
            return null;
        if (n instanceof ElementNode e) {
            if ("RDF".equals(localName(e)) && "http://www.w3.org/1999/02/22-rdf-syntax-ns#".equals(namespaceUri(e)))
                return e;
        }
        // Depth-first in document order, so the first rdf:RDF encountered is returned even if
        // another one lies deeper.
        for (var c = n.firstChild(); c != null; c = c.nextSibling()) {
            var r = findRdfRoot(c, depth + 1);
            if (r != null)
                return r;
        }
        return null;
    }

    /**
     * Attribute properties come first and child element properties after them, and check relies on
     * this order being stable. Each child value starts at nesting depth 0.
     */
    private static List<XmpProperty> extractProperties(ElementNode element) {
        List<XmpProperty> props = new ArrayList<>();

        // 1. Prefixed attributes outside the rdf, xml and xmlns namespaces are
        // text properties.
        for (var e : element.getAttributes().entrySet()) {
            // Unprefixed attributes have no ':' and are skipped. Every name starting with xmlns is
            // skipped, which covers the namespace declarations.
            String qn = e.getKey().toString();
            int idx = qn.indexOf(':');
            if (idx < 0 || qn.startsWith("xmlns"))
                continue;
            String pfx = qn.substring(0, idx);
            // The prefix resolves through the element and its ancestors; an undeclared prefix
            // yields the empty string as namespace.
            String uri = lookupNamespace(element, pfx);
            // rdf attributes such as rdf:about or rdf:parseType, and xml:lang, describe the
            // element and are not properties.
            if ("http://www.w3.org/1999/02/22-rdf-syntax-ns#".equals(uri) || "xml".equals(pfx))
                continue;
            // Attribute values are plain text with no language.
            props.add(new XmpProperty(uri, pfx, qn.substring(idx + 1), //
                    new TextValue(e.getValue().toString(), null)));
        }

        // 2. Child elements are properties.
        for (var ch : childElements(element))
            props.add(new XmpProperty(namespaceUri(ch), prefix(ch), localName(ch),
                    XmpValidator.readValue(ch, 0)));
        // An element with neither qualifying attributes nor child elements gives an empty list.
        return props;
    }

    /**
     * Reads the value of a property element: the element text, an
     * {@code rdf:resource}, an {@code rdf:Seq}/{@code rdf:Bag}/
     * {@code rdf:Alt} array, or a structure.
     */
    private static XmpValue readValue(ElementNode element, int nestDepth) {
        // The language is read before the depth test, so even a cut-off value keeps its xml:lang.
        String lang = attributeValue(element, "xml:lang");
        // Only array items pass nestDepth + 1; values reached through extractProperties start
        // again at 0.
        if (nestDepth > 32) {
            return new TextValue("", lang);
        }

        // The rdf:parseType attribute.
        String pt = attributeValue(element, "rdf:parseType");
        // parseType Resource makes the element's own attributes and children the structure's
        // fields, and rdf:value inside is unwrapped.
        if ("Resource".equals(pt))
            return XmpValidator.unwrapValue(extractProperties(element), lang);
        // A literal keeps the whole text content as one text value, nested markup included.
        if ("Literal".equals(pt)) {
            return new TextValue(element.getTextContent().toString(), lang);
        }

        // An rdf:resource attribute.
        String res = attributeValue(element, "rdf:resource");
        // An rdf:resource gives its URI as text, and any children are ignored.
        if (res != null)
            return new TextValue(res, lang);

        var ch = childElements(element);
        if (!ch.isEmpty()) {
            // Only the first child element decides the form. A first child rdf:Bag with rdf:li
            // items a and b yields ArrayValue("Bag", [a, b]).
            var f = ch.get(0);
            String nl = localName(f);
            if ("http://www.w3.org/1999/02/22-rdf-syntax-ns#".equals(namespaceUri(f)) //
                    && (nl.equals("Seq") || nl.equals("Bag") || nl.equals("Alt"))) {
                List<XmpValue> items = new ArrayList<>();
                // Children of the container other than rdf:li are skipped without a report.
                for (var li : childElements(f)) {
                    if (!"http://www.w3.org/1999/02/22-rdf-syntax-ns#".equals(namespaceUri(li))
                            || !"li".equals(localName(li)))
                        continue;
                    items.add(readValue(li, nestDepth + 1));
                }
                return new ArrayValue(nl, items);
            }
            // A nested rdf:Description supplies the fields from its own attributes and children.
            if ("http://www.w3.org/1999/02/22-rdf-syntax-ns#".equals(namespaceUri(f)) //
                    && nl.equals("Description"))
                return XmpValidator.unwrapValue(extractProperties(f), lang);
            // Any other first child makes the element itself a structure of its attributes and
            // children.
            return XmpValidator.unwrapValue(extractProperties(element), lang);
        }
        // Without child elements, qualifying attributes still make a structure; xml:lang alone
        // does not, because extractProperties skips it, so the text content is returned.
        var kids = extractProperties(element);
        if (!kids.isEmpty())
            return XmpValidator.unwrapValue(kids, lang);
        return new TextValue(element.getTextContent().toString(), lang);
    }

    /**
     * The value of a structure: its {@code rdf:value} if it has one, else a
     * structure of its fields outside the {@code rdf} namespace.
     */
    private static XmpValue unwrapValue(List<XmpProperty> props, String lang) {
        // An rdf:value field wins, and every other field of the structure is dropped.
        for (var p : props) {
            if ("http://www.w3.org/1999/02/22-rdf-syntax-ns#".equals(p.namespace)
                    && "value".equals(p.name))
                // The language of the structure, if any, takes precedence over that of the value.
                return p.value instanceof TextValue tv ? new TextValue(tv.text, lang != null ? lang : tv.lang) : p.value;
        }
        // Fields in the rdf namespace, such as a child rdf:type, are left out of the structure.
        var kept = new ArrayList<XmpProperty>();
        for (var p : props)
            if (!"http://www.w3.org/1999/02/22-rdf-syntax-ns#".equals(p.namespace))
                kept.add(p);
        return new StructValue(kept);
    }

    /**
     * Only element children are kept, in document order; text and other nodes are skipped.
     */
    private static List<ElementNode> childElements(ElementNode element) {
        List<ElementNode> l = new ArrayList<>();
        for (var c = element.firstChild(); c != null; c = c.nextSibling())
            if (c instanceof ElementNode e)
                l.add(e);
        return l;
    }

    /**
     * The match is on the literal qualified name, so "rdf:parseType" is found only under the
     * prefix rdf, whatever namespace that prefix is bound to.
     */
    private static String attributeValue(ElementNode element, String qName) {
        var k = Chars.ofString(qName);
        return element.hasAttribute(k) ? element.getAttribute(k).toString() : null;
    }

    private static String localName(ElementNode e) {
        return e.getLocalName().toString();
    }

    private static String prefix(ElementNode e) {
        return e.getPrefix().toString();
    }

    private static String namespaceUri(ElementNode e) {
        // The element's namespace as resolved by the node; every check compares this against full
        // namespace strings.
        return e.lookupNamespaceUri().toString();
    }

    /**
     * The namespace URI of a prefix, as declared on the element or an
     * ancestor; the empty string if it is not declared.
     */
    private static String lookupNamespace(ElementNode element, String prefix) {
        // The walk stops at the first non-element node, such as the document. The nearest
        // declaration wins, as XML scoping requires.
        String declAttr = "xmlns:" + prefix;
        var key = Chars.ofString(declAttr);
        for (XmlNode n = element; n instanceof ElementNode h; n = n.parent()) {
            if (h.hasAttribute(key))
                return h.getAttribute(key).toString();
        }
        return "";
    }

    /**
     * The string value of a parsed XMP string value, or null for another value.
     */
    static String textValue(XmpValue x) {
        // Only TextValue yields a string, so structures and arrays give null.
        return x instanceof XmpValidator.TextValue tv ? tv.text : null;
    }

    /**
     * The value of a PDF string entry of a dictionary, or null if the entry
     * is not such a string.
     */
    static String dictionaryString(PdfDictionary d, String name) {
        // Only a hex string as the direct value yields a result; the text then comes from
        // getString on the same key, and every other object type gives null.
        PdfKey k = PdfKey.of(name);
        var o = d.getDirectValue(k);
        if (!(o instanceof PdfHexString))
            return null;
        return d.getString(k).toString();
    }
}
