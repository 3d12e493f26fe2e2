/*
 * Wraps PostScript calculator program text as type 4 functions and checks what they compute: stack
 * operators, integer and real arithmetic, trigonometry and conditionals, and the failure of broken
 * programs. function() builds the stream dictionary; run() evaluates it and asserts that the
 * result equals the number of outputs.
 */
package com.daldevo.it.pdf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** The type 4 calculator functions that tint transforms and shadings evaluate. */
class PostScriptFunctionTest {

    private static PdfFunction function(String program, int inputs, int outputs) {
        PdfDictionary dict = new PdfDictionary();
        dict.put(PdfKey.of("FunctionType"), new PdfNumber(4));
        PdfArray domain = new PdfArray();
        PdfArray range = new PdfArray();
        // Each input and each output gets the pair -100 100, so every test value here lies inside
        // the Domain and the Range.
        for (int i = 0; i < inputs; i++) {
            domain.add(new PdfNumber(-100));
            domain.add(new PdfNumber(100));
        }
        for (int i = 0; i < outputs; i++) {
            range.add(new PdfNumber(-100));
            range.add(new PdfNumber(100));
        }
        dict.put(PdfKey.of("Domain"), domain);
        dict.put(PdfKey.of("Range"), range);
        return PdfFunction.create(new PdfStream(program.getBytes(StandardCharsets.US_ASCII), dict));
    }

    private static float[] run(String program, int outputs, float... inputs) {
        float[] out = new float[outputs];
        // evaluate returns the number of outputs it wrote; brokenProgramsFail shows -1 for a
        // program that cannot finish.
        assertEquals(outputs, function(program, inputs.length, outputs).evaluate(inputs, out));
        return out;
    }

    @Test
    void stackOperatorsArithmeticAndBranches() {
        // 1 2 3 with 3 -1 roll gives 2 3 1; index copies from below; copy duplicates the top n.
        assertArrayEquals(new float[] {2, 3, 1}, run("{ 3 -1 roll }", 3, 1, 2, 3));
        // With 1 2 on the stack, 1 index copies the value one below the top, giving 1 2 1.
        assertArrayEquals(new float[] {1, 2, 1}, run("{ 1 index }", 3, 1, 2));
        assertArrayEquals(new float[] {5, 7, 5, 7}, run("{ 2 copy }", 4, 5, 7));
        // Inputs 4 9: exch gives 9 4, 7 2 idiv adds 3, exch gives 9 3 4, 7 3 mod adds 1, exch and
        // pop leave 9 3 1, and 1 3 bitshift adds 8; the three outputs are the top three values, so
        // the 9 left beneath is ignored.
        assertArrayEquals(new float[] {3, 1, 8}, run("{ exch 7 2 idiv exch 7 3 mod exch pop 1 3 bitshift }", 3, 4, 9));
        assertArrayEquals(new float[] {2.5f}, run("{ 2 div }", 1, 5));
        // atan takes numerator 1 and denominator 0 and answers in degrees, so 90.
        assertArrayEquals(new float[] {90}, run("{ atan }", 1, 1, 0));
        assertArrayEquals(new float[] {1}, run("{ 0.5 gt { 1 } { 0 } ifelse }", 1, 0.7f));
        assertArrayEquals(new float[] {0}, run("{ 0.5 gt { 1 } { 0 } ifelse }", 1, 0.3f));
        assertArrayEquals(new float[] {4}, run("{ dup 0 lt { neg } if }", 1, -4));
    }

    @Test
    void brokenProgramsFail() {
        // Too few values left for the outputs, or an operator without its operands.
        assertEquals(-1, function("{ pop }", 1, 1).evaluate(new float[] {1}, new float[1]));
        assertEquals(-1, function("{ add }", 1, 1).evaluate(new float[] {1}, new float[1]));
        // A procedure without its closing brace is no function at all.
        assertNull(function("{ 1 add", 1, 1));
    }
}
