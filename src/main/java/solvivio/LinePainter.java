/*
 * Paints a pale yellow band the full width of the component behind the caret's line. It adds one
 * zero-length highlight whose painter ignores its offsets and always draws at the caret's current
 * rectangle. A caret listener repaints the band held in `line`, then the new caret line, and
 * stores the new band so the next move can erase it.
 */
package solvivio;

import java.awt.Color;
import java.awt.Rectangle;

import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

// Paints the background of the caret's line, behind the text
public class LinePainter {
    private JTextComponent text;
    /**
     * Starts empty, so the first caret move repaints a zero-height area before the real line.
     */
    private Rectangle line = new Rectangle();

    public LinePainter(JTextComponent text) {
        this.text = text;
        Highlighter.HighlightPainter painter = (g, p0, p1, bounds, c) -> {
            Rectangle r = caretLine();
            g.setColor(new Color(255, 250, 205));
            g.fillRect(0, r.y, c.getWidth(), r.height);
        };
        try {
            // A highlight at 0..0 makes the painter run on each paint, whatever the text.
            text.getHighlighter().addHighlight(0, 0, painter);
        } catch (BadLocationException e) {}
        // Once the view has followed the text, repaint the old line and the new one
        text.addCaretListener(e -> SwingUtilities.invokeLater(() -> {
            text.repaint(0, line.y, text.getWidth(), line.height);
            line = caretLine();
            text.repaint(0, line.y, text.getWidth(), line.height);
        }));
    }

    private Rectangle caretLine() {
        try {
            Rectangle r = text.modelToView(text.getCaretPosition());
            if (r != null) {
                return r;
            }
        } catch (BadLocationException e) {}
        // With no view yet or a bad offset, the zero-height rectangle makes the fill and repaints
        // draw nothing.
        return new Rectangle();
    }
}
