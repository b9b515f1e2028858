/*
 * Loads the native MSJCE library on Windows, trying one source after another until a load
 * succeeds: the JVM library path, then a DLL beside the jar or class folder, then a copy of the
 * DLL resource extracted there, and finally a copy written into the system root folder.
 * checkPlatform runs first and stops everything elsewhere. Every write reads the bundled resource
 * again through readInternalDLL.
 */
package mscapi.jce;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;

/**
 * Classe para instalar provider. Realiza a carga da biblioteca MSJCE.dll
 * dependendo do sistema operacional.
 */

final class Instalador {
	/**
	 * Base name only: System.loadLibrary adds the platform suffix itself, while the load and
	 * extract paths append ".dll" by hand.
	 */
	private static final String biblioteca = "MSJCE";

	// This is a utility class.
	private Instalador() {
	}

	static void init() throws Throwable {
		checkPlatform();
		try {
			System.loadLibrary(biblioteca);
		} catch (Throwable e) {
			try {
				// The code source path is URL-encoded (a space arrives as "%20"), so it is decoded
				// as UTF-8 first; its parent is the folder holding the jar or class root.
				File f = new File(URLDecoder.decode(Instalador.class
						.getProtectionDomain().getCodeSource().getLocation()
						.getPath(), "UTF-8"));
				try {
					System.load(new File(f.getParentFile(), biblioteca + ".dll")
							.getAbsolutePath());
				} catch (UnsatisfiedLinkError ex) {
					extractAndLoadLib(f.getParentFile().getAbsolutePath());
				}
			} catch (Throwable ue) {
				// Any failure on the jar-folder route, including a failed extraction, falls back
				// to writing into the system root.
				extractAndLoadLib();
			}
		}
	}

	private static void checkPlatform() throws Exception {
		// A backslash separator is taken to mean Windows.
		if (!File.separator.equals("\\")) {
			throw new Exception(
					"Este não é o sistema operacional Windows.  Este provider não funciona neste sistema operacional.");
		}
	}

	private static void extractAndLoadLib() throws Exception {
		byte[] mscapiDLL = readInternalDLL();

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(getWindowsPath() + "/" + biblioteca
					+ ".dll");
			fos.write(mscapiDLL);
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
		// Loads by name, so this works only if the search path reaches the folder just written.
		System.loadLibrary(biblioteca);
	}
	
	private static void extractAndLoadLib(String pasta) throws Exception {
		byte[] mscapiDLL = readInternalDLL();
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(new File(pasta,biblioteca + ".dll"));
			fos.write(mscapiDLL);
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
		// System.load needs an absolute file path, unlike loadLibrary.
		System.load(new File(pasta, biblioteca + ".dll").getAbsolutePath());
	}

	/**
	 * Copies the classpath resource "/MSJCE.dll" into memory one byte at a time.
	 */
	private static byte[] readInternalDLL() throws IOException {
		InputStream input = Instalador.class.getResourceAsStream("/"
				+ biblioteca + ".dll");
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int b;
		while ((b = input.read()) != -1) {
			data.write(b);
		}
		input.close();
		return data.toByteArray();
	}

	private static String getWindowsPath() throws IOException, Exception {
		String cmd = "cmd /c echo %SystemRoot%";

		String s = null;

		BufferedReader in = null;
		try {
			Process p = Runtime.getRuntime().exec(cmd);

			in = new BufferedReader(new InputStreamReader(new BufferedInputStream(p.getInputStream())));

		} catch (Exception e) {
			// Reached only when cmd cannot be started; command.com is tried with %windir% instead.
			cmd = "command.com /c echo %windir%";
			try {
				Process p = Runtime.getRuntime().exec(cmd);

				in = new BufferedReader(new InputStreamReader(new BufferedInputStream(p.getInputStream())));
				
			} catch (Exception e2) {
				// no more chances
			}
		} finally {
			if (in != null) {
				// Only the first output line is used.
				s = in.readLine();
				in.close();
			}
		}

		// echo prints an unset variable literally, so "%SystemRoot%" or "%windir%" as output means
		// neither variable is set.
		if (s == null || s.equals("") || s.equals("%SystemRoot%")
				|| s.equals("%windir%")) {
			throw new Exception(
					"Nao e possivel encontrar o path correto para a raiz do sistema. Nao esta configurada nem a variavel de sistema SYSTEMROOT ou WINDIR.\n"
							+ "Dica: voce pode extrair manualmente o arquivo MSCAPI.dll do arquivo JAR e copiar para um diretorio que esteja no PATH do sistema.");
		}

		// "C:\Windows" becomes "C:/Windows", matching the "/" join in extractAndLoadLib.
		s = s.replace('\\', '/');

		return s;
	}
}
