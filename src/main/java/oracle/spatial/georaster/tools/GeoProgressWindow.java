/*
 * Animates a progress message by appending a growing run of dots on a Swing timer. The dots appear
 * in this small borderless window, or in a status bar text area when one is given. init builds the
 * window and the 30 ms timer; start and stop control the timer, and each tick redraws the text
 * through actionPerformed. The window is sized here but not made visible.
 */
package oracle.spatial.georaster.tools;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JWindow;
import javax.swing.Timer;

/**
 * Window showing an animated progress message, or animating it in a
 * status bar when one is given
 */
public class GeoProgressWindow extends JWindow implements ActionListener{

  private JTextArea m_label = new JTextArea();
  /**
   * Replaced in init by the message passed to the constructor.
   */
  private String    m_message = "      Loading GeoRaster Object";
  private int       m_dots = 1;
  private Timer     m_timer;
  private JTextArea m_statusBar;
  /**
   * Longest run of dots before the count wraps back to one; init raises it to 170 when a status
   * bar is used.
   */
  private int       m_length = 70;

  public GeoProgressWindow(String message, JTextArea statusBar)
                   throws HeadlessException {
    super();
    init(message, statusBar);
  }

  public GeoProgressWindow(JFrame jf, String message, JTextArea statusBar)
                   throws HeadlessException {
    super(jf);
    init(message, statusBar);
  }

  private void init(String message, JTextArea statusBar)
  {
    m_statusBar = statusBar;
    m_message = message;
    m_label.setText(m_message);
    m_label.setPreferredSize(new Dimension(50, 25));
    m_label.setMinimumSize(new Dimension(50, 25));
    m_label.setMaximumSize(new Dimension(50, 25));
    m_label.setAlignmentX(0.5f);
    this.getContentPane().setLayout(new BorderLayout());
    JPanel poiPanel = new JPanel();
    this.getContentPane().add(poiPanel, BorderLayout.NORTH);
    this.getContentPane().add(m_label, BorderLayout.CENTER);
    // The content pane and the text area take the empty panel's default background, so the text
    // area blends into the window.
    this.getContentPane().setBackground(poiPanel.getBackground());
    m_label.setBackground(poiPanel.getBackground());
    m_label.setFont(new Font(m_label.getFont().getFamily(),
            Font.BOLD, m_label.getFont().getSize() + 2)); 
    if(m_statusBar != null)
    {
      m_statusBar.setFont(new Font(m_statusBar.getFont().getFamily(),
                Font.BOLD, m_statusBar.getFont().getSize() + 2)); 
      m_length = 170;
    }
    // A Swing timer fires on the event dispatch thread, so actionPerformed can update components
    // directly.
    m_timer = new Timer(30, this);
    setSize(new Dimension(500,55));
  }

  /**
   * Each tick shows the message followed by m_dots dots, cycling from 1 to m_length. At 30 ms a
   * tick, 70 dots take about 2.1 s per cycle and 170 take about 5.1 s.
   */
  public void actionPerformed(ActionEvent e) 
  {
    // The dotted string is rebuilt from the bare message on every tick rather than appended to the
    // previous text.
    String progress_str = m_message;

    for(int i=0; i<m_dots; i++)
        progress_str += ".";

    if(m_statusBar != null)
    {
      m_statusBar.setText(progress_str);
      m_statusBar.repaint();
    }
    else
    {
      m_label.setText(progress_str);
      // Editing and the caret are turned off on each tick so the text area reads as a plain label.
      m_label.setEditable(false);
      m_label.getCaret().setVisible(false);
      m_label.repaint();
    }
    if(m_dots == m_length)
      m_dots = 1;
    else
      m_dots ++;
  }

  public void start() 
  {
    m_timer.start();
  }

  public void stop() 
  {
    m_timer.stop();
  }

  public boolean isTimerRunning() 
  {
    return m_timer.isRunning();
  }
}
