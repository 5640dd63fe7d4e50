package renlelio;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

/**
 * A small undecorated window with a loading text, shown in the middle of the screen from the
 * moment it is built until setVisible(false) hides it.
 */
public class LoadingGIF extends JWindow {

    public LoadingGIF() {
        JLabel label = new JLabel("Loading...", SwingConstants.CENTER);
        label.setFont(label.getFont().deriveFont(Font.BOLD, 16f));
        label.setForeground(Color.WHITE);
        label.setBorder(BorderFactory.createEmptyBorder(20, 40, 20, 40));

        getContentPane().setBackground(new Color(0, 151, 167));
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(label, BorderLayout.CENTER);

        setSize(240, 80);
        // Null centres the window on the screen. The size is set first so the centring uses it.
        setLocationRelativeTo(null);
        setAlwaysOnTop(true);
        // The window shows as soon as it is constructed, so build it only when loading starts.
        setVisible(true);
    }
}
