package com.melsalia.free.ajustes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melsalia.free.R;
import com.melsalia.free.mobile.SettingsHelper;
import com.melsalia.free.mobile.WebServiceRequestHelper;
import com.melsalia.free.webservices.WebServiceRequestMonedas;

/**
 * Credit screen, an Activity despite its name. The int extra "tab" picks the tab it opens on:
 * 0 recharge, 1 free credit, 6 SMS settings.
 */
public class AjustesTabsFragment extends FragmentActivity implements View.OnClickListener {

	private static final int TAB_RECARGA = 0;
	private static final int TAB_GRATIS = 1;
	private static final int TAB_SMS = 6;

	private FrameLayout contenido;
	private TextView credito, metodoPago, precios;
	private CheckBox recibirGratis, enviarGratis, enviarPago;
	private String beeNumber, beePassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cuenta_tabs);
		beeNumber = SettingsHelper.getStringPreference(this, "bee_number", "");
		beePassword = SettingsHelper.getStringPreference(this, "bee_password", "");
		contenido = (FrameLayout) findViewById(R.id.LY_contenido);
		findViewById(R.id.ajustes_add_credit).setOnClickListener(this);
		findViewById(R.id.ajustes_free_credit).setOnClickListener(this);
		findViewById(R.id.ajustes_sms_received).setOnClickListener(this);
		showTab(getIntent().getIntExtra("tab", TAB_RECARGA));
	}

	/** Empties the content and fills it with the given tab; an unknown tab shows the recharge. */
	private void showTab(int tab) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment actual = fm.findFragmentById(R.id.LY_contenido);
		if (actual != null) {
			ft.remove(actual);
		}
		if (tab == TAB_GRATIS) {
			ft.add(R.id.LY_contenido, new RecargarFragment());
		}
		ft.commit();
		contenido.removeAllViews();
		// The open tab's header is marked, as in SipHome's tab bar.
		findViewById(R.id.ajustes_add_credit).setSelected(tab != TAB_GRATIS && tab != TAB_SMS);
		findViewById(R.id.ajustes_free_credit).setSelected(tab == TAB_GRATIS);
		findViewById(R.id.ajustes_sms_received).setSelected(tab == TAB_SMS);

		if (tab == TAB_SMS) {
			getLayoutInflater().inflate(R.layout.config_notificaciones, contenido);
			initSms();
		} else if (tab != TAB_GRATIS) {
			getLayoutInflater().inflate(R.layout.recarga_tab, contenido);
			credito = (TextView) findViewById(R.id.txtCredit);
			metodoPago = (TextView) findViewById(R.id.TV_metodo_pago);
			precios = (TextView) findViewById(R.id.TV_precio);
			findViewById(R.id.BT_change_currency).setOnClickListener(this);
			showPrecios();
			loadRecarga();
		}
	}

	/**
	 * The requests run one after another, so precios_compra.php has stored the prices by the
	 * time fp_android3.php answers.
	 */
	private void loadRecarga() {
		// Without a currency yet, the server's default one is stored.
		boolean sinMoneda = SettingsHelper.getStringPreference(this, "moneda", "").length() == 0;
		WebServiceRequestMonedas.obtenerPrecios(this, sinMoneda);
		WebServiceRequestHelper.getCreditRequest(this, beeNumber, beePassword, credito, 2);
		WebServiceRequestHelper.Forma_pago(this, beeNumber, beePassword, new Runnable() {
			@Override
			public void run() {
				showPrecios();
			}
		});
	}

	/** The payment method and each amount of R.array.precios (in euros) in the account's currency. */
	private void showPrecios() {
		String formaPago = SettingsHelper.getStringPreference(this, "forma_pago", "");
		if (formaPago.length() > 0) {
			metodoPago.setText(getString(R.string.menu_pay).replace("%", formaPago));
		}
		// obtenerPrecios only stores a value that parses.
		float valorEuro = Float.parseFloat(SettingsHelper.getStringPreference(this, "valor_euro", "1"));
		String simbolo = SettingsHelper.getStringPreference(this, "valor_euro_symbol", "\u20ac");
		String texto = "";
		for (String euros : getResources().getStringArray(R.array.precios)) {
			String precio = String.format("%.2f", Float.parseFloat(euros) * valorEuro) + " " + simbolo;
			texto += getString(R.string.cantidad_recargar).replace("%", euros).replace("$", precio) + "\n";
		}
		precios.setText(texto.trim());
	}

	/** The list of currencies; the one picked is stored, sent to cambia_mo.php and the tab reloads. */
	private void changeCurrency() {
		final String[] monedas = getResources().getStringArray(R.array.monedas_array);
		new AlertDialog.Builder(this)
				.setTitle(R.string.config_money)
				.setItems(monedas, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SettingsHelper.setPreference(AjustesTabsFragment.this, "moneda", monedas[which]);
						WebServiceRequestMonedas.obtenerMoneda(AjustesTabsFragment.this, new Runnable() {
							@Override
							public void run() {
								loadRecarga();
							}
						});
					}
				}).show();
	}

	/** The same SMS flags that ui.prefs.Ajustes keeps, as "true"/"false" strings defaulting to "true". */
	private void initSms() {
		recibirGratis = (CheckBox) findViewById(R.id.CB_check_entrante);
		enviarGratis = (CheckBox) findViewById(R.id.CB_check_gratis);
		enviarPago = (CheckBox) findViewById(R.id.CB_check_pago);
		recibirGratis.setChecked(Boolean.parseBoolean(SettingsHelper.getStringPreference(this, "recibir_gratis", "true")));
		enviarGratis.setChecked(Boolean.parseBoolean(SettingsHelper.getStringPreference(this, "enviar_gratis", "true")));
		enviarPago.setChecked(Boolean.parseBoolean(SettingsHelper.getStringPreference(this, "enviar_pago", "true")));
		recibirGratis.setOnClickListener(this);
		enviarGratis.setOnClickListener(this);
		enviarPago.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ajustes_add_credit:
			showTab(TAB_RECARGA);
			break;
		case R.id.ajustes_free_credit:
			showTab(TAB_GRATIS);
			break;
		case R.id.ajustes_sms_received:
			showTab(TAB_SMS);
			break;
		case R.id.BT_change_currency:
			changeCurrency();
			break;
		case R.id.CB_check_entrante:
			SettingsHelper.setPreference(this, "recibir_gratis", Boolean.toString(recibirGratis.isChecked()));
			break;
		case R.id.CB_check_gratis:
			SettingsHelper.setPreference(this, "enviar_gratis", Boolean.toString(enviarGratis.isChecked()));
			break;
		case R.id.CB_check_pago:
			SettingsHelper.setPreference(this, "enviar_pago", Boolean.toString(enviarPago.isChecked()));
			break;
		default:
			break;
		}
	}
}
