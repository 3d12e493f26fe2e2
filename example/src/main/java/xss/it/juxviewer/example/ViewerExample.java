/*
 * The runnable example: one window holding a JuxPdfViewer, which opens the PDF file named as the
 * first command-line argument. Without an argument the viewer starts empty and offers its own Open
 * button. Link targets outside the document go to the desktop's browser.
 */
package xss.it.juxviewer.example;

import java.nio.file.Path;
import java.util.List;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.stage.Stage;

import xss.it.juxviewer.JuxPdfViewer;

/** Shows a {@link JuxPdfViewer} in a window and opens the PDF named on the command line. */
public final class ViewerExample extends Application {

    @Override
    public void start(Stage stage) {
        JuxPdfViewer viewer = new JuxPdfViewer();
        viewer.setOnOpenLink(uri -> getHostServices().showDocument(uri));
        stage.setTitle("JuxPdfViewer");
        stage.setScene(new Scene(viewer, 1100, 800));
        stage.show();
        List<String> args = getParameters().getRaw();
        if (!args.isEmpty()) {
            viewer.open(Path.of(args.getFirst()));
        }
    }

    public static void main(String[] args) {
        launch(args);
    }
}
