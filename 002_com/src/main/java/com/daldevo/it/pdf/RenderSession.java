/*
 * Renders a PageSequence in steps that a ContentHandler can pause. start moves a READY session to
 * TO_BE_CONTINUED and calls run; run keeps the current page, operator list and index in fields, so
 * a later run resumes at the next operator, and it sets DONE after the last page. Each page is
 * drawn between one device.beginLayer and one endLayer.
 */
package com.daldevo.it.pdf;

import java.util.List;

public final class RenderSession {

    public enum State {
        READY,
        TO_BE_CONTINUED,
        DONE,
        FAILED
    }

    private final PageSequence pages;
    private final Canvas device;
    private final Matrix matrix;
    private final TreeRenderer renderer;

    /**
     * start is accepted only once; calling it in any other state sets FAILED, and run on a READY
     * session does nothing.
     */
    private State state = State.READY;
    private int pageIndex;

    private PageSequence.Entry current;
    private List<PageObject> operators;
    private int operatorIndex;
    private boolean flushPending;

    public RenderSession(PageSequence pages, Canvas device, Matrix matrix, TreeRenderer renderer) {
        if (pages == null || device == null || renderer == null) {
            throw new IllegalArgumentException("context, device and renderer must not be null");
        }
        this.pages = pages;
        this.device = device;
        // Null is allowed, in which case each page is drawn with its own matrix only.
        this.matrix = matrix;
        this.renderer = renderer;
    }

    public State state() {
        return state;
    }

    public void start(ContentHandler context) {
        if (state != State.READY) {
            state = State.FAILED;
            return;
        }
        state = State.TO_BE_CONTINUED;
        run(context);
    }

    public void run(ContentHandler context) {
        while (state == State.TO_BE_CONTINUED) {
            if (current == null) {
                if (pageIndex >= pages.size()) {
                    state = State.DONE;
                    return;
                }
                current = pages.get(pageIndex);
                operators = current.page().getObjects();
                operatorIndex = 0;
                renderer.setPaint(current.page().getPaint());
                device.beginLayer();
                // Pairs this page's beginLayer with exactly one endLayer in finish.
                flushPending = true;
            }
            // Recomputed on each resume; when a session matrix exists the page matrix is
            // multiplied by it.
            Matrix pageMatrix = matrix != null
                    ? current.matrix().multiply(matrix)
                    : current.matrix();

            // Check for a pause every 100 operators, or right after an operator of type 4 or 5.
            int steps = 100;
            while (operatorIndex < operators.size()) {
                PageObject operator = operators.get(operatorIndex);
                renderer.renderNodes(List.of(operator), pageMatrix);
                operatorIndex++;
                int type = operator.getObjectType();
                // Example: after 99 ordinary operators steps is 1 and the 100th brings it to 0,
                // while an operator of type 4 sets it to 0 at once.
                steps = (type == 5 || type == 4)
                        ? 0
                        : steps - 1;
                if (steps <= 0) {
                    // Returning here leaves the state TO_BE_CONTINUED with operatorIndex already
                    // past the operator just drawn; if that was the page's last one, finish runs
                    // on the next call.
                    if (context != null && context.needToPauseNow()) {
                        return;
                    }
                    steps = 100;
                }
            }
            // An empty page still gets its layer opened and closed.
            finish();
            pageIndex++;
        }
    }

    private void finish() {
        if (flushPending) {
            device.endLayer(false);
            flushPending = false;
        }
        current = null;
        operators = null;
        operatorIndex = 0;
    }
}
