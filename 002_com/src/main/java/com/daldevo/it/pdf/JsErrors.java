/*
 * Maps error codes to fixed English messages and builds the "class.member: message" strings that
 * JsBindings reports through the runtime. errorMessage is a plain lookup. Several of its messages
 * contain %ls placeholders, which it returns unfilled. prefixedMessage joins a class name, an
 * optional member name and an error text into one Chars value.
 */
package com.daldevo.it.pdf;

public final class JsErrors {

  /**
   * Every constant currently has its own case in errorMessage. A constant added without a case
   * falls to the default branch.
   */
  public enum ErrorCode {
    kAlert,
    kParamError,
    kInvalidInputError,
    kParamTooLongError,
    kParseDateError,
    kRangeBetweenError,
    kRangeGreaterError,
    kRangeLessError,
    kNotSupportedError,
    kBusyError,
    kDuplicateEventError,
    kSecondParamNotDateError,
    kSecondParamInvalidDateError,
    kGlobalNotFoundError,
    kReadOnlyError,
    kTypeError,
    kValueError,
    kPermissionError,
    kBadObjectError,
    kObjectTypeError,
    kUnknownProperty,
    kInvalidSetError,
    kUserGestureRequiredError,
    kTooManyOccurrences,
    kUnknownMethod,
    kWouldBeCyclic;
  }

  /**
   * Every message here is ASCII text, and it is returned as Chars through PdfName.ofAscii. A null
   * code throws NullPointerException from the switch.
   */
  public static Chars errorMessage(ErrorCode code) {
    String message;
    switch (code) {
      case kAlert:
        message = "Alert";
        break;
      case kParamError:
        message = "Incorrect number of parameters passed to function.";
        break;
      case kInvalidInputError:
        message = "The input value is invalid.";
        break;
      case kParamTooLongError:
        message = "The input value is too long.";
        break;
      case kParseDateError:
        // The %ls placeholders in this message and in the range messages are returned as literal
        // text; nothing is substituted here.
        message = "The input value can't be parsed as a valid date/time (%ls).";
        break;
      case kRangeBetweenError:
        message = "The input value must be greater than or equal to %ls and less than or equal to %ls.";
        break;
      case kRangeGreaterError:
        message = "The input value must be greater than or equal to %ls.";
        break;
      case kRangeLessError:
        message = "The input value must be less than or equal to %ls.";
        break;
      case kNotSupportedError:
        message = "Operation not supported.";
        break;
      case kBusyError:
        message = "System is busy.";
        break;
      case kDuplicateEventError:
        message = "Duplicate formfield event found.";
        break;
      case kSecondParamNotDateError:
        message = "The second parameter can't be converted to a Date.";
        break;
      case kSecondParamInvalidDateError:
        message = "The second parameter is an invalid Date.";
        break;
      case kGlobalNotFoundError:
        message = "Global value not found.";
        break;
      case kReadOnlyError:
        message = "Cannot assign to readonly property.";
        break;
      case kTypeError:
        message = "Incorrect parameter type.";
        break;
      case kValueError:
        message = "Incorrect parameter value.";
        break;
      case kPermissionError:
        message = "Permission denied.";
        break;
      case kBadObjectError:
        message = "Object no longer exists.";
        break;
      case kObjectTypeError:
        message = "Object is of the wrong type.";
        break;
      case kUnknownProperty:
        message = "Unknown property.";
        break;
      case kInvalidSetError:
        message = "Set not possible, invalid or unknown.";
        break;
      case kUserGestureRequiredError:
        message = "User gesture required.";
        break;
      case kTooManyOccurrences:
        message = "Too many occurrences.";
        break;
      case kUnknownMethod:
        message = "Unknown method.";
        break;
      case kWouldBeCyclic:
        message = "Operation would create a cycle.";
        break;
      default:
        // Reached only by a constant that has no case above.
        message = "";
    }
    return Chars.fromAscii(PdfName.ofAscii(message));
  }

  /** Builds "className.memberName: error", leaving out the member part when it is null. */
  public static Chars prefixedMessage(String className, String memberName, Chars error) {
    // Class and member names pass through ofAscii and then fromUtf8. Example: className "Page",
    // memberName "count" and error "Permission denied." give "Page.count: Permission denied.".
    // With a null memberName the result is "Page: Permission denied.".
    WideStringBuilder input = new WideStringBuilder(Chars.fromUtf8(PdfName.ofAscii(className)));
    if (memberName != null) {
      input.append('.');
      input.appendString(Chars.fromUtf8(PdfName.ofAscii(memberName)));
    }
    input.appendText(": ");
    input.appendString(error);
    return input.toText();
  }
}
