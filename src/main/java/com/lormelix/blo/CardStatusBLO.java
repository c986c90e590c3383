/*
 * Checks and installs the smart-card tools the program needs, then records machine, JVM and OS
 * details in the shared EtugramContext. checkCardStatus must run first: it stores the architecture
 * and OS string that checkSystemInstall and checkWindowsInstallation later read back from the
 * context. On Windows a missing tool folder under Program Files leads to downloadInstall, which
 * hands the work to a JPanelInstall and blocks until the context flag says the install finished.
 * On a Mac each missing app is downloaded into ~/Downloads, its DMG is mounted with hdiutil, its
 * installer is launched, and /Applications is polled until the app appears.
 */
package com.lormelix.blo;

import static com.lormelix.utils.BaseUtil.printLog;

import com.lormelix.context.EtugramContext;
import com.lormelix.enums.CardType;
import com.lormelix.enums.LogType;
import com.lormelix.exception.EtugramCardException;
import com.lormelix.gui.JPanelInstall;
import com.lormelix.gui.JPanelWait;
import com.lormelix.utils.BaseUtil;
import com.lormelix.utils.SecurityUtil;

import java.awt.BorderLayout;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

public class CardStatusBLO {

	/**
	 * Assigned on the SwingWorker thread in loadWaitScreen, so it stays null until that background
	 * task has run; closeWaitScreen and the Mac install steps check for null before closing it.
	 */
	JPanelWait jPanelWait;

	/**
	 * Steps the bar from 0 to duration and sleeps 25 ms per step, so a duration of 200 keeps the
	 * dialog up for about 5 seconds; the calling thread blocks for that whole time.
	 */
	public static void showProgress(String message, int duration) {
		JFrame parentFrame = new JFrame();
		parentFrame.setSize(500, 200);
		parentFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		JDialog progressDialog = new JDialog(parentFrame, message, true);
		JProgressBar progressBar = new JProgressBar(0, duration);
		progressDialog.add(BorderLayout.CENTER, progressBar);
		progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		progressDialog.setSize(300, 100);
		progressDialog.setLocationRelativeTo(parentFrame);

		// The dialog is modal, so setVisible(true) blocks until it is hidden; showing it on its
		// own thread lets the loop below keep advancing the bar.
		Thread t = new Thread(new Runnable() { // thread to show the progress-bar GUI
			@Override
			public void run() {
				progressDialog.setVisible(true);
			}
		});
		t.start();

		for (int i = 0; i <= duration; i++) {
			progressBar.setValue(i);
			// Only the final step, where i equals duration, hides and disposes the dialog; this
			// also lets the blocked setVisible call on the other thread return.
			if (progressBar.getValue() == duration) {
				progressDialog.setVisible(false);
				progressDialog.dispose();
			}
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		parentFrame.dispose();
	}

	/**
	 * Returns at once, because the frame and wait panel are built in the background worker; any
	 * failure there is only logged and the worker's result is false.
	 */
	public void loadWaitScreen(String message, int intProgressMaxValue) {
		SwingWorker<Boolean, Object> worker = new SwingWorker<Boolean, Object>() {
			protected Boolean doInBackground() throws Exception {
				try {
					JFrame frame = new JFrame("Example Vendor Ltd.");
					frame.setUndecorated(true);
					jPanelWait = new JPanelWait(frame, intProgressMaxValue, 200, 200, message);
					jPanelWait.start();
					return true;
				} catch (Exception ex) {
					printLog(LogType.WARN, "Initial Screen can't be loaded! caused by :  " + ex.getMessage());
					return false;
				}
			}
		};
		worker.execute();
	}

	public void closeWaitScreen() {
		if (jPanelWait != null) {
			jPanelWait.close();
		}
	}
	
	/**
	 * Builds a Windows-style path in the temp directory, starts the install panel on it, then
	 * polls every 500 ms until EtugramContext.isInstProccessCompleted turns true; the result is 0
	 * whenever the method returns.
	 */
	public int downloadInstall(String downloadLink, String downloadFileName, int maxProgresSize) throws EtugramCardException {
		String home = System.getProperty("java.io.tmpdir");
		String filePath = home + "\\" + downloadFileName;
		JFrame frame = new JFrame("Example Vendor Ltd.");
		JPanelInstall installPanel = new JPanelInstall(frame, maxProgresSize, 360, 150);
		printLog(LogType.INFO, "Downloading link: " + downloadLink);
		printLog(LogType.INFO, "Downloaded file path: " + filePath);
		installPanel.start(downloadLink, filePath);
		// Nothing here ends the wait except the flag, so whatever JPanelInstall does must set it,
		// or this call never returns.
		while (!EtugramContext.isInstProccessCompleted) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	/**
	 * Any OS value other than "windows", as stored by checkCardStatus, is handled as macOS.
	 */
	public void checkSystemInstall() throws EtugramCardException {		
		if (EtugramContext.getOperatingSystem().equalsIgnoreCase("windows")) {
			printLog(LogType.INFO, "Checking Windows card tools installation");
			checkWindowsInstallation();
		} else {
			printLog(LogType.INFO, "Checking MacOS card tools installation");
			checkMacOSInstallation();
		}
	}

	/**
	 * Chooses the installer from three facts: whether the machine arch contains "64", whether the
	 * JVM is 64-bit, and the card type. Only CardType.AKIS and CardType.SAFESIGN lead to a
	 * download, and only when the expected folder is absent.
	 */
	private void checkWindowsInstallation() throws EtugramCardException {
		String downloadLink = null;
		String downloadFileName = null;		
		// getMacArch is filled in by checkCardStatus from getOSInfo; on 64-bit Windows that
		// reports "amd64" even under a 32-bit JVM, so this branch is taken there too.
		if (EtugramContext.getMacArch().contains("64")) {
			if (getJavaInfo() == 64) {
				if (EtugramContext.getCardType() == CardType.AKIS) {
					// check akis in P Files
					if (!isInstalledPFiles("Akia")) {
						if (!isInstalledPFiles("AKIS\\AKiA")) {
							downloadLink = "https://vendor.example/Portals/6/downloads/Akis-64-2.7.msi";
							downloadFileName = "AKIA_Yonetici_x64.msi";
							printLog(LogType.INFO, "İndirilen driver: " + downloadFileName);							
								downloadInstall(downloadLink, downloadFileName, 15800);
						}
					}
				} else if (EtugramContext.getCardType() == CardType.SAFESIGN) {
					if (!isInstalledPFiles("A.E.T. Europe B.V")) {
						downloadLink = "https://vendor.example/Portals/6/downloads/safesign64.exe";
						downloadFileName = "safesign6407202023.exe";
						printLog(LogType.INFO, "İndirilen driver: " + "safesign64.exe");
						downloadInstall(downloadLink, downloadFileName, 10300);
					}
				}
			} else {
				// A 32-bit JVM on a 64-bit machine checks Program Files (x86) instead.
				if (EtugramContext.getCardType() == CardType.AKIS) {
					if (!isInstalledPFilesX86("AKIS\\AKiA")) {
						downloadLink = "https://vendor.example/Portals/6/downloads/AK%C4%B0S-32-2.4.msi";
						downloadFileName = "AKIS_Yonetici_x86.msi";
						printLog(LogType.INFO, "İndirilen driver: " + downloadFileName);
						downloadInstall(downloadLink, downloadFileName, 10000);
					}
				} else if (EtugramContext.getCardType() == CardType.SAFESIGN) {
					// check AET in Program Files(x86)
					if (!isInstalledPFilesX86("A.E.T. Europe B.V")) {
						// check aet in Program Files
						if (!isInstalledPFiles("A.E.T. Europe B.V")) {
							downloadLink = "https://vendor.example/Portals/6/downloads/safesign64.exe";
							downloadFileName = "safesign64.exe";
							printLog(LogType.INFO, "İndirilen driver: " + downloadFileName);
							downloadInstall(downloadLink, downloadFileName, 10300);
						}
					}
				}
			}
		} else {
			if (EtugramContext.getCardType() == CardType.AKIS) {
				if (!isInstalledPFiles("AKIS\\AKiA")) {
					downloadLink = "https://vendor.example/Portals/6/downloads/AK%C4%B0S-32-2.4.msi";
					downloadFileName = "AKIS_Yonetici_x86.msi";
					printLog(LogType.INFO, "İndirilen driver: " + downloadFileName);
					downloadInstall(downloadLink, downloadFileName, 10000);
				}
			} else if (EtugramContext.getCardType() == CardType.SAFESIGN) {
				if (!isInstalledPFiles("A.E.T. Europe B.V")) {
					downloadLink = "https://vendor.example/Portals/6/downloads/safesign32.exe";
					downloadFileName = "safesign32.exe";
					printLog(LogType.INFO, "İndirilen driver: " + downloadFileName);
					downloadInstall(downloadLink, downloadFileName, 70000);
				}
			}
		}

	}

	/**
	 * Runs the same steps for both packages, whatever the card type: download with a wait screen,
	 * mount, run the installer, then poll /Applications. Any exception is printed and the method
	 * returns normally.
	 */
	public void checkMacOSInstallation() {
		try {
			if (!isAppInstalledOnMAC("Akia")) {
				String packageName = "akia_macos_1_8_0.dmg";
				printLog(LogType.INFO, "Akis is not installed on this Mac");
				String downloadLink = "https://vendor.example/Portals/6/downloads/akis/" + packageName;
				printLog(LogType.INFO, "İndirilen driver: " + packageName);
				String destinationFolder = System.getProperty("user.home") + "/Downloads/";
				printLog(LogType.INFO, "Downloading package into folder: " + destinationFolder);

				try {
					// The wait screen is created asynchronously, so jPanelWait may still be null
					// when the download ends; the null check below then skips closing it.
					loadWaitScreen("AKIS Paketinin İndirilmesi...", 10000);

					downloadFile(downloadLink, destinationFolder, packageName);

					printLog(LogType.INFO, "AKIS Mac package downloaded successfully!");
					if (jPanelWait != null) {
						printLog(LogType.INFO, "Closing progress window");
						jPanelWait.close();
					}
				} catch (IOException e) {
					System.err.println("Error downloading AKIS Mac package: " + e.getMessage());
				}

				String pkgFilePath = destinationFolder + packageName;
				String mountPoint = "/Volumes/Akia";

				printLog(LogType.INFO, "Mounting AKIS DMG file");
				String command = "hdiutil attach -mountpoint " + mountPoint + " " + pkgFilePath;
				ProcessBuilder processBuilder = new ProcessBuilder("/bin/bash", "-c", command);
				Process mountProcess = processBuilder.start();
				try {
					// The mount's exit code is not read, so a failed attach shows up only when the
					// installer command after it fails.
					mountProcess.waitFor();
					printLog(LogType.INFO, "AKIS DMG file successfully mounted");
				} catch (InterruptedException e) {
					// Handle interruption if necessary
					Thread.currentThread().interrupt();
				}

				printLog(LogType.INFO, "Installing AKIS application");

				ProcessBuilder scriptProcessBuilder = new ProcessBuilder("/bin/bash", "-c", "/Volumes/Akia/AKiS\\ Kart\\ İzleme\\ Aracı\\ Kurulum\\ programı.app/Contents/MacOS/JavaApplicationStub");

				Process scriptProcess = scriptProcessBuilder.start();
				int processExitCode = scriptProcess.waitFor();
				// A positive exit code from the installer ends the whole JVM with status 0.
				if (processExitCode > 0) {
					printLog(LogType.INFO, "AKIS installation failed with error");
					System.exit(0);
				}

				int exitCode = -1;
				int counter = 0;
				// Polls every 5 seconds. counter rises on each pass and the JVM exits once it
				// passes 20, on the 21st check, even if that check found the app; the installer
				// therefore gets about 100 seconds.
				while (exitCode != 0) {
					if( isAppInstalledOnMAC("Akia")) {
						exitCode = 0;
					}
					printLog(LogType.INFO, "Checking AKIS installation on MAC");
					counter++;
					if( counter > 20 ) {
						printLog(LogType.INFO, "Error occurred during AKIS installation, please contact with your administrator");

						JFrame f = new JFrame();
						JOptionPane.showMessageDialog(f, "Error occurred during AKIS installation, please contact with your administrator");
						System.exit(0);
					}
					
					Thread.sleep(5000);
				}

				// The loop only ends with exitCode 0, so the else branch is never reached from
				// here.
				if (exitCode == 0) {
					System.out.println("Installation completed successfully.");
				} else {
					System.out.println("Installation failed with exit code: " + exitCode);
				}
			}
			
			if (!isAppInstalledOnMAC("tokenadmin.app")) {
				String packageName = "safesign_macos_3_8_0.dmg";
				printLog(LogType.INFO, "SafeSign is not installed on this Mac");
				String downloadLink = "https://vendor.example/Portals/6/downloads/safesign/" + packageName;
				printLog(LogType.INFO, "İndirilen driver: " + packageName);
				String destinationFolder = System.getProperty("user.home") + "/Downloads/";
				printLog(LogType.INFO, "Downloading package into folder: " + destinationFolder);

				try {
					loadWaitScreen("SafeSign Paketinin İndirilmesi...", 10000);

					downloadFile(downloadLink, destinationFolder, packageName);

					printLog(LogType.INFO, "SafeSign Mac package downloaded successfully!");
					if (jPanelWait != null) {
						printLog(LogType.INFO, "Closing progress window");
						jPanelWait.close();
					}
				} catch (IOException e) {
					System.err.println("Error downloading SafeSign Mac package: " + e.getMessage());
				}

				String pkgFilePath = destinationFolder + packageName;
				String mountPoint = "/Volumes/tokenutility";

				printLog(LogType.INFO, "Mounting SafeSign DMG file");
				String command = "hdiutil attach -mountpoint " + mountPoint + " " + pkgFilePath;
				ProcessBuilder processBuilder = new ProcessBuilder("/bin/bash", "-c", command);
				Process mountProcess = processBuilder.start();
				try {
					mountProcess.waitFor();
					printLog(LogType.INFO, "SafeSign DMG file successfully mounted");
				} catch (InterruptedException e) {
					// Handle interruption if necessary
					Thread.currentThread().interrupt();
				}

				printLog(LogType.INFO, "Installing SafeSign Tokenadmin application");
				// Unlike the AKIS step, this only opens the mounted volume with open, leaving the
				// install to the user; the /Applications polling below then waits for the result.
				String openCommand = "open " + mountPoint;
				ProcessBuilder openProcessBuilder = new ProcessBuilder("/bin/bash", "-c", openCommand);
				Process openProcess = openProcessBuilder.start();
				int processExitCode = openProcess.waitFor();
				if (processExitCode > 0) {
					printLog(LogType.INFO, "SafeSign installation failed with error");
					System.exit(0);
				}

				int exitCode = -1;
				int counter = 0;
				while (exitCode != 0) {
					if( isAppInstalledOnMAC("tokenadmin.app")) {
						exitCode = 0;
					}
					printLog(LogType.INFO, "Checking SafeSign installation on MAC");
					counter++;
					if( counter > 20 ) {
						printLog(LogType.INFO, "Error occurred during SafeSign installation, please contact with your administrator");

						JFrame f = new JFrame();
						JOptionPane.showMessageDialog(f, "Error occurred during SafeSign installation, please contact with your administrator");
						System.exit(0);
					}
					Thread.sleep(5000);
				}

				if (exitCode == 0) {
					System.out.println("Installation completed successfully.");
				} else {
					System.out.println("Installation failed with exit code: " + exitCode);
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Lists /Applications and looks for an entry equal to appName, ignoring case; a partial name
	 * does not match, so "tokenadmin.app" needs its .app suffix. An exception during the listing
	 * gives false.
	 */
	private boolean isAppInstalledOnMAC(String appName) {
		try {
			Process process = Runtime.getRuntime().exec("ls /Applications");
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.equalsIgnoreCase(appName)) {
					printLog(LogType.INFO, appName + " is installed on MAC");
					return true;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return  false;
		}
		return false;
	}

	/**
	 * transferFrom with Long.MAX_VALUE keeps copying until the stream ends. The target path is
	 * destinationFolder joined directly to packageName, so the folder must end with a separator.
	 */
	private static void downloadFile(String url, String destinationFolder, String packageName) throws IOException {
		URL downloadURL = new URL(url);
		try (ReadableByteChannel readableByteChannel = Channels.newChannel(downloadURL.openStream())) {
			try (FileOutputStream fileOutputStream = new FileOutputStream(destinationFolder + packageName)) {
				fileOutputStream.getChannel().transferFrom(readableByteChannel, 0, Long.MAX_VALUE);
			}
		}
	}

	/**
	 * Names the file after the last path segment of the URL, so ".../downloads/tool.dmg" is saved
	 * as "tool.dmg", and copies it in 8 KB chunks.
	 */
	private static void downloadPkg(String pkgUrl, String destinationFolder) throws IOException {
		// GET request to download PKG file
		URL url = new URL(pkgUrl);
		String fileName = url.getFile().substring(url.getFile().lastIndexOf('/') + 1);
		Path destinationPath = Paths.get(destinationFolder, fileName);

		try (InputStream in = new BufferedInputStream(url.openStream());
				FileOutputStream out = new FileOutputStream(destinationPath.toFile())) {
			byte[] buffer = new byte[8192];
			int bytesRead;
			while ((bytesRead = in.read(buffer)) != -1) {
				out.write(buffer, 0, bytesRead);
			}
		}
	}

	/**
	 * Must run before the install checks because it stores the arch, OS and machine ID that they
	 * read. CardType.ETOKEN skips the tool install; CardType.UNKNOWN still gets the install check
	 * and then a card type search.
	 */
	public void checkCardStatus() throws EtugramCardException {		
		EtugramContext.setMacArch(getOSInfo());
		printLog(LogType.INFO, "Machine Arch: " + EtugramContext.getMacArch());
		EtugramContext.setJavaArch(String.valueOf(getJavaInfo()));
		printLog(LogType.INFO, "Java Arch: " + EtugramContext.getJavaArch());
		EtugramContext.setMacID(BaseUtil.getMacAddress());
		printLog(LogType.INFO, "MAC ID: " + EtugramContext.getMacID());		
		String os = System.getProperty("os.name");
		printLog(LogType.INFO, "Operating System: " + os);
		// Every OS name without "windows" in it is recorded as "mac".
		if (os.toLowerCase().contains("windows")) {
			EtugramContext.setOperatingSystem("windows");
		} else {
			EtugramContext.setOperatingSystem("mac");
		}
		EtugramContext.setMacOS(os);
		if (EtugramContext.getCardType() != CardType.ETOKEN) {
			checkSystemInstall();
		}
		if (EtugramContext.getCardType() == CardType.UNKNOWN) {
			SecurityUtil.findCardTypes();
		}
	}

	/**
	 * ProgramFiles(x86) is set only on 64-bit Windows, so its presence overrides os.arch, which a
	 * 32-bit JVM would report as x86.
	 */
	public String getOSInfo() {
		String dataModel = System.getProperty("os.arch");
		String programFilesX86 = System.getenv("ProgramFiles(x86)");
		if (programFilesX86 != null) {
			dataModel = "amd64";
		}
		printLog(LogType.INFO, "Operation System Data Model: " + dataModel);
		return dataModel;
	}

	/**
	 * Reads the JVM's "32" or "64" data model; if the property is absent or not a number,
	 * Integer.parseInt throws NumberFormatException.
	 */
	public int getJavaInfo() {
		String dataModel = System.getProperty("sun.arch.data.model");
		printLog(LogType.INFO, "Java Data Model: " + dataModel);
		return Integer.parseInt(dataModel);
	}

	/**
	 * A 32-bit JVM on 64-bit Windows sees ProgramFiles as "...Program Files (x86)"; removing
	 * "(x86)" and trimming yields the 64-bit folder, so "C:\Program Files (x86)" becomes
	 * "C:\Program Files".
	 */
	private boolean isInstalledPFiles(String installedName) {
		String progFiles = System.getenv("ProgramFiles");
		if (progFiles.contains("86")) {
			progFiles = progFiles.replace("(x86)", "");
			progFiles = progFiles.trim();
		}
		File file = new File(progFiles + "//" + installedName);
		if (file.exists()) {
			printLog(LogType.INFO, file.getAbsolutePath());
			return true;
		} else {
			printLog(LogType.INFO, file.getAbsolutePath() + "  not found ");
		}
		return false;
	}

	private boolean isInstalledPFilesX86(String installedName) {
		String progFiles = System.getenv("ProgramFiles(x86)");
		File file = new File(progFiles + "//" + installedName);
		if (file.exists()) {
			printLog(LogType.INFO, file.getAbsolutePath());
			return true;
		} else {
			printLog(LogType.INFO, file.getAbsolutePath() + "  not found ");
		}
		return false;
	}
}
