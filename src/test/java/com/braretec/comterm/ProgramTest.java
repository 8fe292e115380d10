package com.braretec.comterm;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the program as MetraTerm.main does, with its settings folder in a temporary home, and
 * works its windows as a user does.
 */
abstract class ProgramTest {

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	View view;

	File settingsFolder() {
		return new File(home.getRoot(), ".brareTec/metraTerm");
	}

	/**
	 * @param config written as config.xml into the settings folder first, unless null
	 */
	View start(String config) throws Exception {
		System.setProperty("user.home", home.getRoot().getPath());
		if (null != config) {
			settingsFolder().mkdirs();
			Files.write(new File(settingsFolder(), "config.xml").toPath(), config.getBytes(StandardCharsets.ISO_8859_1));
		}
		MetraTerm.main(new String[0]);
		view = (View) button("Send").getActionListeners()[0];
		return view;
	}

	/**
	 * The bundled config.xml, each pair of strings replaced
	 */
	static String config(String... replace) throws Exception {
		try (InputStream in = ProgramTest.class.getResourceAsStream("/config/config.xml")) {
			String config = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
			for (int i = 0; i < replace.length; i += 2) {
				config = config.replace(replace[i], replace[i + 1]);
			}
			return config;
		}
	}

	@After
	public void closeWindows() {
		if (null != view) {
			edt(() -> {
				view.closeConnection();
				return null;
			});
		}
		edt(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
			return null;
		});
	}

	/**
	 * Runs on the Swing thread and waits for the result
	 */
	static <T> T edt(Callable<T> c) {
		List<T> result = new ArrayList<>();
		Runnable r = () -> {
			try {
				result.add(c.call());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		};
		try {
			if (SwingUtilities.isEventDispatchThread()) {
				r.run();
			} else {
				SwingUtilities.invokeAndWait(r);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return result.get(0);
	}

	/**
	 * Clicks later, so that a modal dialog that the click opens doesn't hold the test
	 */
	static void click(AbstractButton b) {
		SwingUtilities.invokeLater(b::doClick);
	}

	static void await(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!edt(condition::getAsBoolean)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	static <T extends Component> List<T> findAll(Class<T> type, Predicate<T> p) {
		List<T> found = new ArrayList<>();
		for (Window w : Window.getWindows()) {
			if (w.isShowing()) {
				collect(w, type, p, found);
			}
		}
		return found;
	}

	private static <T extends Component> void collect(Component c, Class<T> type, Predicate<T> p, List<T> found) {
		if (type.isInstance(c) && c.isShowing() && p.test(type.cast(c))) {
			found.add(type.cast(c));
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				collect(child, type, p, found);
			}
		}
	}

	static <T extends Component> T find(Class<T> type, Predicate<T> p) throws InterruptedException {
		await(type.getSimpleName(), () -> !findAll(type, p).isEmpty());
		return edt(() -> findAll(type, p).get(0));
	}

	static JButton button(String text) throws InterruptedException {
		return find(JButton.class, b -> text.equals(b.getText()));
	}

	/**
	 * Whether the button is enabled now; to be called on the Swing thread
	 */
	static boolean enabled(String text) {
		return findAll(JButton.class, b -> text.equals(b.getText())).get(0).isEnabled();
	}

	/**
	 * The text fields of the window in the order they were added, without those of combo boxes
	 */
	static List<JTextField> textFields(Window w) {
		return edt(() -> findAll(JTextField.class, t -> SwingUtilities.getWindowAncestor(t) == w && !(t.getParent() instanceof JComboBox)));
	}

	/**
	 * Waits for the error dialog, closes it and returns its text
	 */
	static String error() throws InterruptedException {
		JOptionPane pane = find(JOptionPane.class, o -> "Error".equals(((JDialog) SwingUtilities.getWindowAncestor(o)).getTitle()));
		return edt(() -> {
			SwingUtilities.getWindowAncestor(pane).dispose();
			return String.valueOf(pane.getMessage());
		});
	}

	/**
	 * Picks the file in the file chooser that a click opened
	 */
	static void choose(File file) throws InterruptedException {
		JFileChooser chooser = find(JFileChooser.class, c -> true);
		edt(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
			return null;
		});
	}

	String answers() {
		return edt(() -> view.getAnswers());
	}
}
