/*
 * Turns the stream of a type 4 function into a nested list of numbers (as Double), operator words
 * (as String) and inner procedures (as List), then evaluates that list on a fresh stack of doubles
 * on each call. parseParameters fills program, so it has to succeed before computeOutputs is used.
 * computeOutputs pushes the inputs and hands the stack to run. run handles if and ifelse by
 * looking back at the procedures just before them, and passes every other word to apply. Both
 * report an error as a height of -1, and the callers stop on it.
 */
package com.daldevo.it.pdf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A type 4 (PostScript calculator) function: the stream holds a procedure in braces that is run
 * on a stack holding the inputs, and leaves the outputs on it.
 */
public final class PostScriptFunction extends PdfFunction {

    /** The stack limit of the calculator language. */
    private static final int STACK_LIMIT = 100;
    /**
     * parseProcedure refuses depth above this, so with the outermost procedure at depth 0 the
     * recursion goes at most 65 levels deep.
     */
    private static final int NESTING_LIMIT = 64;

    /** A procedure: numbers, operator names and nested procedures, in order. */
    private List<Object> program;

    PostScriptFunction() {
        super(FunctionKind.POSTSCRIPT);
    }

    @Override
    protected boolean parseParameters(PdfObject object, Set<PdfObject> visited) {
        PdfStream stream = object.asStream();
        if (stream == null) {
            return false;
        }
        StreamDecoder decoder = new StreamDecoder(stream);
        decoder.decode();
        TokenReader reader = new TokenReader(decoder.decodedArray());
        // The outermost opening brace is consumed here, so parseProcedure starts inside it at
        // depth 0.
        if (!reader.nextToken().equals(PdfName.ofAscii("{"))) {
            return false;
        }
        program = parseProcedure(reader, 0);
        return program != null;
    }

    /** Reads up to the closing brace; null when it is missing or nesting is too deep. */
    private static List<Object> parseProcedure(TokenReader reader, int depth) {
        if (depth > NESTING_LIMIT) {
            return null;
        }
        List<Object> items = new ArrayList<>();
        while (true) {
            PdfName token = reader.nextToken();
            // An empty token means the data ran out before the closing brace.
            if (token.isEmpty()) {
                return null;
            }
            // ISO-8859-1 maps each byte to exactly one char, so the comparisons with braces work
            // byte for byte.
            String word = new String(PdfKey.of(token).toBytes(), StandardCharsets.ISO_8859_1);
            if (word.equals("}")) {
                return items;
            }
            if (word.equals("{")) {
                List<Object> inner = parseProcedure(reader, depth + 1);
                if (inner == null) {
                    return null;
                }
                items.add(inner);
            } else if (ActionUtil.isNumeric(token.byteAt(0))) {
                items.add((double) new Number(token).getFloatValue());
            } else {
                items.add(word);
            }
        }
    }

    @Override
    protected boolean computeOutputs(float[] input, float[] output) {
        // The first input is pushed first, so it ends up deepest on the stack.
        double[] stack = new double[STACK_LIMIT];
        int top = 0;
        for (float value : input) {
            stack[top++] = value;
        }
        top = run(program, stack, top);
        // A failed run returns -1, which also lands here. The outputs are the top outputCount
        // entries, bottom first: stack [a, b, c] with two outputs gives {b, c}.
        if (top < outputCount) {
            return false;
        }
        for (int i = 0; i < outputCount; i++) {
            output[i] = (float) stack[top - outputCount + i];
        }
        return true;
    }

    /** Runs a procedure and returns the new stack height, or -1 on an error. */
    @SuppressWarnings("unchecked")
    private static int run(List<Object> procedure, double[] s, int top) {
        // The check on top ends the loop as soon as a nested branch or apply has failed.
        for (int i = 0; i < procedure.size() && top >= 0; i++) {
            Object item = procedure.get(i);
            if (item instanceof Double number) {
                if (top >= s.length) {
                    return -1;
                }
                s[top++] = number;
                continue;
            }
            if (item instanceof List<?>) {
                // A procedure is only data for the if or ifelse that follows it.
                continue;
            }
            String op = (String) item;
            if (op.equals("if") || op.equals("ifelse")) {
                // For {A} {B} ifelse at index i, the item before i is B and the item before that
                // is A. The swap below makes B the else branch and A the then branch.
                List<Object> then = i >= 1 && procedure.get(i - 1) instanceof List<?> p ? (List<Object>) p : null;
                List<Object> otherwise = null;
                if (op.equals("ifelse")) {
                    otherwise = then;
                    then = i >= 2 && procedure.get(i - 2) instanceof List<?> p ? (List<Object>) p : null;
                    if (otherwise == null) {
                        return -1;
                    }
                }
                if (then == null || top < 1) {
                    return -1;
                }
                // The condition is popped before the branch runs, so the branch sees the stack
                // without it.
                boolean condition = s[--top] != 0;
                List<Object> branch = condition ? then : otherwise;
                if (branch != null) {
                    top = run(branch, s, top);
                }
                continue;
            }
            top = apply(op, s, top);
        }
        return top;
    }

    /** One operator; booleans are 1 and 0. Returns the new stack height, or -1 on an error. */
    private static int apply(String op, double[] s, int top) {
        // This is the least stack height checked before the operator runs. The default of 2 covers
        // the binary operators, exch and roll, and also any unknown word.
        int arity = switch (op) {
            case "true", "false" -> 0;
            case "abs", "ceiling", "cos", "cvi", "cvr", "exp", "floor", "ln", "log", "neg", "not",
                 "round", "sin", "sqrt", "truncate", "dup", "pop", "copy", "index" -> 1;
            default -> 2;
        };
        if (top < arity) {
            return -1;
        }
        switch (op) {
            case "true" -> s[top++] = 1;
            case "false" -> s[top++] = 0;
            case "abs" -> s[top - 1] = Math.abs(s[top - 1]);
            case "ceiling" -> s[top - 1] = Math.ceil(s[top - 1]);
            case "cos" -> s[top - 1] = Math.cos(Math.toRadians(s[top - 1]));
            // The cast truncates toward zero: -2.7 becomes -2.
            case "cvi", "truncate" -> s[top - 1] = (long) s[top - 1];
            case "cvr" -> { }
            case "exp" -> {
                top--;
                s[top - 1] = Math.pow(s[top - 1], s[top]);
            }
            case "floor" -> s[top - 1] = Math.floor(s[top - 1]);
            case "ln" -> s[top - 1] = Math.log(s[top - 1]);
            case "log" -> s[top - 1] = Math.log10(s[top - 1]);
            case "neg" -> s[top - 1] = -s[top - 1];
            case "not" -> s[top - 1] = s[top - 1] == 0 ? 1 : 0;
            // Halves round upward: 2.5 becomes 3 and -2.5 becomes -2.
            case "round" -> s[top - 1] = Math.floor(s[top - 1] + 0.5);
            case "sin" -> s[top - 1] = Math.sin(Math.toRadians(s[top - 1]));
            case "sqrt" -> s[top - 1] = Math.sqrt(s[top - 1]);
            case "dup" -> {
                if (top >= s.length) {
                    return -1;
                }
                s[top] = s[top - 1];
                top++;
            }
            case "pop" -> top--;
            case "copy" -> {
                // Pops n, then copies the top n items: [a, b, c, 2] becomes [a, b, c, b, c].
                int n = (int) s[--top];
                if (n < 0 || n > top || top + n > s.length) {
                    return -1;
                }
                System.arraycopy(s, top - n, s, top, n);
                top += n;
            }
            case "index" -> {
                int n = (int) s[top - 1];
                // n must address an item below n itself. For [a, b, c, 1], n is replaced by s[4 -
                // 2 - 1], which is b.
                if (n < 0 || n >= top - 1) {
                    return -1;
                }
                s[top - 1] = s[top - 2 - n];
            }
            case "roll" -> {
                // Pops j, then n, and rotates the top n items by j places toward the top. [a, b,
                // c, 3, 1] becomes [c, a, b]; floorMod handles a negative j, so -1 gives [b, c,
                // a].
                int j = (int) s[--top];
                int n = (int) s[--top];
                if (n < 0 || n > top) {
                    return -1;
                }
                if (n > 0) {
                    double[] window = new double[n];
                    for (int k = 0; k < n; k++) {
                        window[Math.floorMod(k + j, n)] = s[top - n + k];
                    }
                    System.arraycopy(window, 0, s, top - n, n);
                }
            }
            case "exch" -> {
                double t = s[top - 1];
                s[top - 1] = s[top - 2];
                s[top - 2] = t;
            }
            default -> {
                // b is the top item and a the one below it. The result overwrites a, so the height
                // drops by one.
                double b = s[--top];
                double a = s[top - 1];
                double r;
                switch (op) {
                    case "add" -> r = a + b;
                    case "sub" -> r = a - b;
                    case "mul" -> r = a * b;
                    // Division by zero gives 0 instead of an infinity or NaN.
                    case "div" -> r = b == 0 ? 0 : a / b;
                    // Both operands are truncated to integers. The sign of mod follows Java's %,
                    // so it takes the sign of a.
                    case "idiv" -> r = (long) b == 0 ? 0 : (long) a / (long) b;
                    case "mod" -> r = (long) b == 0 ? 0 : (long) a % (long) b;
                    case "atan" -> {
                        // Maps the angle into [0, 360): a = -1, b = 0 gives -90, stored as 270.
                        double degrees = Math.toDegrees(Math.atan2(a, b));
                        r = degrees < 0 ? degrees + 360 : degrees;
                    }
                    case "eq" -> r = a == b ? 1 : 0;
                    case "ne" -> r = a != b ? 1 : 0;
                    case "gt" -> r = a > b ? 1 : 0;
                    case "ge" -> r = a >= b ? 1 : 0;
                    case "lt" -> r = a < b ? 1 : 0;
                    case "le" -> r = a <= b ? 1 : 0;
                    case "and" -> r = (long) a & (long) b;
                    case "or" -> r = (long) a | (long) b;
                    case "xor" -> r = (long) a ^ (long) b;
                    // A negative count shifts right arithmetically: 8 -2 bitshift gives 2.
                    case "bitshift" -> r = b >= 0 ? (long) a << (long) b : (long) a >> -(long) b;
                    default -> {
                        return -1;
                    }
                }
                s[top - 1] = r;
            }
        }
        return top;
    }
}
