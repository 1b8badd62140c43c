/*
 * Stand-in for the font server that TypefacePaint.downloadAll names, which cannot be had: an FTP
 * server on this machine, run by Apache FtpServer, with the user and password the app sends. When
 * it starts it puts a copy of one of this machine's Japanese fonts under each of the app's three
 * font names into the folder it serves.
 */
package fontserver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

public class FontServer {

	public static final int PORT = 21;

	/** The app's font names, each with the font of this machine that stands in for it. */
	private static final String[][] FONTS = {
		{ "XANO-mincho-U32.ttf", "ipam.ttf" },
		{ "YOzM90.ttf", "ipag.ttf" },
		{ "nikukyu.ttf", "ipagp.ttf" }
	};

	public static FtpServer start(int port, File root) throws Exception {
		root.mkdirs();
		for (String[] font : FONTS) {
			Files.copy(find(font[1]), new File(root, font[0]).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		ListenerFactory listener = new ListenerFactory();
		listener.setPort(port);
		FtpServerFactory factory = new FtpServerFactory();
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("FTP_USER");
		user.setPassword("FTP_PASSWORD");
		user.setHomeDirectory(root.getAbsolutePath());
		factory.getUserManager().save(user);
		FtpServer server = factory.createServer();
		server.start();
		return server;
	}

	private static Path find(String name) throws IOException {
		try (Stream<Path> fonts = Files.walk(Paths.get("/usr/share/fonts"))) {
			return fonts.filter(p -> p.getFileName().toString().equals(name)).findFirst()
					.orElseThrow(() -> new IOException(name + " is missing: install fonts-ipafont-gothic and fonts-ipafont-mincho"));
		}
	}

	public static void main(String[] args) throws Exception {
		start(PORT, new File(args.length > 0 ? args[0] : "target/fontserver"));
	}
}
