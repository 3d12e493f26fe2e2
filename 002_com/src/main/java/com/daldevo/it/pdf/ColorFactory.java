package com.daldevo.it.pdf;

/**
 * Builds a {@link DeviceColor} from a colour-operand array by arity:
 * 1 component is DeviceGray, 3 is DeviceRGB, 4 is DeviceCMYK; any other
 * arity yields the transparent colour.
 */
public final class ColorFactory {
  public static DeviceColor fromOperands(PdfArray array) {
    DeviceColor result;
    // Only the operand count picks the colour space. Zero, two or five operands give transparent,
    // not an error.
    switch (array.size()) {
      case 1:
        result = DeviceColor.gray(array.getFloat(0));
        break;
      case 3:
        result = DeviceColor.rgb(array.getFloat(0), array.getFloat(1), array.getFloat(2));
        break;
      case 4:
        result =
            DeviceColor.cmyk(
                array.getFloat(0), array.getFloat(1), array.getFloat(2), array.getFloat(3));
        break;
      default:
        result = DeviceColor.transparent();
        break;
    }
    return result;
  }
}
