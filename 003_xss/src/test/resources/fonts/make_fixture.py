"""Builds fixture.ttf, the small font the 003 tests use for what DejaVu Sans lacks.

Run with Debian's python3-fonttools:  /usr/bin/python3 make_fixture.py
Glyphs: .notdef, A (square), B (triangle), C (COLRv0: A and B layers), D (COLRv1: A filled
with a linear gradient), E (sbix PNG), F (SVG document). A 'wght' axis 100..900 (default 400,
named instance 700) widens A by up to 200 units. Tables: CPAL (2 palettes, light and dark),
meta (dlng, slng), feat (one AAT feature type), BASE (romn and hang baselines, min/max).
"""
import struct
import zlib

from fontTools.fontBuilder import FontBuilder
from fontTools.pens.ttGlyphPen import TTGlyphPen
from fontTools.ttLib import newTable
from fontTools.ttLib.tables import otTables as ot
from fontTools.ttLib.tables.TupleVariation import TupleVariation
from fontTools.ttLib.tables.sbixGlyph import Glyph as SbixGlyph
from fontTools.ttLib.tables.sbixStrike import Strike


def square(size):
    pen = TTGlyphPen(None)
    pen.moveTo((100, 0)); pen.lineTo((100, size)); pen.lineTo((100 + size, size)); pen.lineTo((100 + size, 0))
    pen.closePath()
    return pen.glyph()


def triangle():
    pen = TTGlyphPen(None)
    pen.moveTo((0, 0)); pen.lineTo((250, 500)); pen.lineTo((500, 0)); pen.closePath()
    return pen.glyph()


def png(width, height):
    raw = b"".join(b"\x00" + b"\xff\x00\x00\xff" * width for _ in range(height))
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


order = [".notdef", "A", "B", "C", "D", "E", "F"]
fb = FontBuilder(1000, isTTF=True)
fb.setupGlyphOrder(order)
fb.setupCharacterMap({ord(c): c for c in "ABCDEF"})
glyphs = {name: square(400) for name in order}
glyphs["B"] = triangle()
fb.setupGlyf(glyphs)
fb.setupHorizontalMetrics({name: (600, 100) for name in order} | {"B": (500, 0)})
fb.setupHorizontalHeader(ascent=800, descent=-200)
fb.setupNameTable({"familyName": "Fixture", "styleName": "Regular"})
fb.setupOS2(sTypoAscender=800, sTypoDescender=-200, usWinAscent=800, usWinDescent=200, sxHeight=500)
fb.setupPost()
fb.setupFvar(axes=[("wght", 100, 400, 900, "Weight")], instances=[{"location": {"wght": 700}, "stylename": "Bold"}])
# Glyph A's right edge and advance move 200 units at wght 900: 4 outline points, then the 4 phantom points.
fb.setupGvar({"A": [TupleVariation({"wght": (0, 1, 1)},
                                   [(0, 0), (0, 0), (200, 0), (200, 0), (0, 0), (200, 0), (0, 0), (0, 0)])]})
fb.setupCPAL([[(1, 0, 0, 1), (0, 1, 0, 1), (0, 0, 1, 0.5)], [(1, 1, 1, 1), (0, 0, 0, 1), (0.5, 0.5, 0.5, 1)]],
             paletteTypes=[1, 2])
fb.setupCOLR({
    "C": [("A", 0), ("B", 1)],
    "D": {"Format": ot.PaintFormat.PaintGlyph, "Glyph": "A",
          "Paint": {"Format": ot.PaintFormat.PaintLinearGradient,
                    "ColorLine": {"Extend": "repeat", "ColorStop": [
                        {"StopOffset": 0.0, "PaletteIndex": 0, "Alpha": 1.0},
                        {"StopOffset": 1.0, "PaletteIndex": 2, "Alpha": 1.0}]},
                    "x0": 100, "y0": 0, "x1": 500, "y1": 0, "x2": 100, "y2": 400}},
})

meta = newTable("meta")
meta.data = {"dlng": "Latn", "slng": "Latn, Cyrl"}
fb.font["meta"] = meta

sbix = newTable("sbix")
strike = Strike(ppem=20, resolution=72)
strike.glyphs["E"] = SbixGlyph(glyphName="E", graphicType="png ", imageData=png(2, 2))
sbix.strikes[20] = strike
fb.font["sbix"] = sbix

svg = newTable("SVG ")
svg.docList = [('<svg xmlns="http://www.w3.org/2000/svg"><rect id="glyph6" width="4" height="4"/></svg>', 6, 6)]
fb.font["SVG "] = svg

feat = newTable("feat")
feat.table = ot.feat()
feat.table.Version = 0x00010000
feat.table.FeatureNames = ot.FeatureNames()
feat.table.FeatureNames.Reserved1 = 0
feat.table.FeatureNames.Reserved2 = 0
name = ot.FeatureName()
name.FeatureType = 1                       # ligatures
name.FeatureFlags = 0
name.FeatureNameID = fb.font["name"].addName("Ligatures")
name.Settings = ot.Settings()
name.Settings.Setting = []
for selector, label in ((2, "Common"), (4, "Rare")):
    setting = ot.Setting()
    setting.SettingValue = selector
    setting.SettingNameID = fb.font["name"].addName(label)
    name.Settings.Setting.append(setting)
name.SettingsCount = len(name.Settings.Setting)
feat.table.FeatureNames.FeatureName = [name]
feat.table.FeatureNames.FeatureNameCount = 1
fb.font["feat"] = feat


def base_coord(value):
    coord = ot.BaseCoord()
    coord.Format = 1
    coord.Coordinate = value
    return coord


base = newTable("BASE")
base.table = ot.BASE()
base.table.Version = 0x00010000
axis = ot.Axis()
axis.BaseTagList = ot.BaseTagList()
axis.BaseTagList.BaselineTag = ["hang", "romn"]
axis.BaseTagList.BaseTagCount = 2
record = ot.BaseScriptRecord()
record.BaseScriptTag = "latn"
record.BaseScript = ot.BaseScript()
record.BaseScript.BaseValues = ot.BaseValues()
record.BaseScript.BaseValues.DefaultIndex = 1
record.BaseScript.BaseValues.BaseCoord = [base_coord(650), base_coord(0)]
record.BaseScript.BaseValues.BaseCoordCount = 2
record.BaseScript.DefaultMinMax = ot.MinMax()
record.BaseScript.DefaultMinMax.MinCoord = base_coord(-150)
record.BaseScript.DefaultMinMax.MaxCoord = base_coord(750)
record.BaseScript.DefaultMinMax.FeatMinMaxCount = 0
record.BaseScript.DefaultMinMax.FeatMinMaxRecord = []
record.BaseScript.BaseLangSysCount = 0
record.BaseScript.BaseLangSysRecord = []
axis.BaseScriptList = ot.BaseScriptList()
axis.BaseScriptList.BaseScriptRecord = [record]
axis.BaseScriptList.BaseScriptCount = 1
base.table.HorizAxis = axis
base.table.VertAxis = None
fb.font["BASE"] = base

fb.save("fixture.ttf")
