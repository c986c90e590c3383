/*
 * Downloads and installs a component through a JPanelInstall progress window, then blocks the
 * calling thread until the shared EtugramContext flag reports the install finished. It also looks
 * up an installed folder under Program Files and hands card status checks to CardStatusBLO.
 */
package com.lormelix.blo;

import com.lormelix.context.EtugramContext;
import com.lormelix.enums.LogType;
import com.lormelix.exception.EtugramCardException;
import com.lormelix.gui.JPanelInstall;
import com.lormelix.utils.BaseUtil;

import java.io.File;
import java.net.MalformedURLException;

import javax.swing.JFrame;

public class DownloadInstallBLO {

	public int downloadInstall(String downloadLink, String downloadFileName, int maxProgresSize) throws MalformedURLException {
		String home = System.getProperty("java.io.tmpdir");
		// The file goes to the JVM temp directory with a backslash separator, so the path is in
		// Windows form.
		String filePath = home+"\\"+downloadFileName;
		
		JFrame frame = new JFrame("Ornek Kart Hizmetleri");
		JPanelInstall jPanelInstall = new JPanelInstall(frame, maxProgresSize, 380, 150);
		jPanelInstall.start(downloadLink, filePath);
		String fileNameCode="AKIS\\AKiA";
		if(filePath.contains("safe")){
			fileNameCode="A.E.T. Europe B.V";
		}
		// Wait until the install panel reports that installation has finished
		while(!EtugramContext.isInstProccessCompleted){
			try {
				// Sleeps 500 ms per poll, and an interrupt is only printed, so the loop ends only
				// when the flag is set; the method then always returns 0.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		return 0;
	}
	private void showDialog(){
		JFrame frame = new JFrame("Uyarı");
		frame.setAlwaysOnTop(true);
	}
	
	private boolean isInstalledPFiles(String installedName) {

		String progFiles = System.getenv("ProgramFiles");
		// A 32-bit process on 64-bit Windows sees "C:\Program Files (x86)"; removing "(x86)" and
		// trimming gives "C:\Program Files".
		if (progFiles.contains("86")){
			progFiles = progFiles.replace("(x86)", "");
			progFiles = progFiles.trim();
		}
		File file = new File(progFiles+"//"+installedName);
		if (file.exists()){

			BaseUtil.printLog(LogType.INFO,file.getAbsolutePath()) ;
			return true;
		}else{
			BaseUtil.printLog(LogType.INFO, file.getAbsolutePath() +"  not found ");
			return false;
		}
	}

	
	public void controlDriversAndSmartCards() throws EtugramCardException{
		 CardStatusBLO cardStatusBLO = new CardStatusBLO();
		 cardStatusBLO.checkCardStatus();
		
	}
}
