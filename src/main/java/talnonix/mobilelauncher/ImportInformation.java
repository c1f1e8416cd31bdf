/*
 * Shows the result of a parameter import in a full-screen dialog: the error count, then the
 * missing values and the unknown values, each as a count followed by one "name=value" line per
 * entry in the map's iteration order. The SCREEN_ALWAYS_ON setting decides the dialog's
 * keep-screen-on flag.
 */
package talnonix.mobilelauncher;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Map;

public class ImportInformation {

	@SuppressWarnings("unchecked")
	public ImportInformation(Context context, WingstabiDevice.ImportResult result){
		Dialog parametersDialog = new Dialog(context);
		// The dialog stays hidden while its window features and layout are set, and is shown only
		// at the end.
		parametersDialog.hide();
        parametersDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        parametersDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Settings.getInstance().getBoolean("SCREEN_ALWAYS_ON", false)) parametersDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else parametersDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        parametersDialog.setContentView(R.layout.activity_showimporterrors);
        parametersDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        
        TextView errorcount = (TextView)parametersDialog.findViewById(R.id.tfLoadErrors);
        // Each count is appended to the label's existing layout text instead of replacing it.
        errorcount.setText(errorcount.getText().toString()+" "+result.errorcount);
        
        TextView missing = (TextView)parametersDialog.findViewById(R.id.tfMissing);
        // For example, a label "Missing:" with entries a=1 and b=5 becomes "Missing: 2\n  a=1\n
        // b=5\n".
        String missingText = missing.getText().toString()+" "+result.missingValues.size()+"\n";
        for (Map.Entry<String, Long> entry : result.missingValues.entrySet()) {
			missingText+= "  "+entry.getKey()+"="+entry.getValue()+"\n";
		}
        missing.setText(missingText);
        
        TextView unknown = (TextView)parametersDialog.findViewById(R.id.tfUnknown);
        String unknownText = unknown.getText().toString()+" "+result.unknownValues.size()+"\n"; 
        for (Map.Entry<String, Long> entry : result.unknownValues.entrySet()) {
        	unknownText+="  "+entry.getKey()+"="+entry.getValue()+"\n";
		}
        unknown.setText(unknownText);
        
        parametersDialog.show();
	}
}
