/*
 * Prints the hard-coded application version string to standard output.
 */
package air.com.bolan.assistant;

/**
 * 输出应用程序的版本号
 * */
public class GetVersionCode {

	public static void main(String[] args) {
		System.out.println("1.0.3");
	}
}
