// Stand-in for the IDTech uniMag SDK's firmware update tool, which can't be had here.
// MainMenu only declares a field of this type.
package IDTech.MSR.uniMag.UniMagTools;

public class uniMagSDKTools {
}
