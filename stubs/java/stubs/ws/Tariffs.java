// Data file of the provider's web-service stand-in (ProviderServer): prices per country prefix,
// currencies, access numbers per ISO country, the welcome offer and the promo lines, read from
// stubs/data/rates.txt (the file's head describes its format).
package stubs.ws;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Tariffs {
    static final String FILE = "stubs/data/rates.txt";

    static final class Currency {
        String code, symbol;
        double perEuro;
    }

    static final class Country {
        String prefix, iso, currency, name;
        double landline, mobile, sms;
        String[] mobilePrefixes;

        boolean isMobile(String number) {
            String national = number.substring(prefix.length());
            for (String p : mobilePrefixes) {
                if (national.startsWith(p)) {
                    return true;
                }
            }
            return false;
        }

        double perMinute(String number) {
            return isMobile(number) ? mobile : landline;
        }
    }

    String version = "0";
    double welcomeCredit;
    int welcomeMinutes;
    final Map<String, Currency> currencies = new LinkedHashMap<>();
    final List<Country> countries = new ArrayList<>();
    /** ISO code to its access numbers, each {number} or {number, label}. */
    final Map<String, List<String[]>> access = new LinkedHashMap<>();
    final List<String> promo = new ArrayList<>();

    static Tariffs load() {
        Tariffs t = new Tariffs();
        List<String> lines;
        try {
            lines = Files.readAllLines(Paths.get(FILE), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + Paths.get(FILE).toAbsolutePath(), e);
        }
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\s+", 9);
            switch (f[0]) {
            case "version":
                t.version = f[1];
                break;
            case "welcome":
                t.welcomeCredit = Double.parseDouble(f[1]);
                t.welcomeMinutes = Integer.parseInt(f[2]);
                break;
            case "currency":
                Currency cur = new Currency();
                cur.code = f[1];
                cur.symbol = f[2];
                cur.perEuro = Double.parseDouble(f[3]);
                t.currencies.put(cur.code, cur);
                break;
            case "country":
                Country c = new Country();
                c.prefix = f[1];
                c.iso = f[2];
                c.currency = f[3];
                c.landline = Double.parseDouble(f[4]);
                c.mobile = Double.parseDouble(f[5]);
                c.sms = f[6].equals("-") ? 0 : Double.parseDouble(f[6]);
                c.mobilePrefixes = f[7].equals("-") ? new String[0] : f[7].split(",");
                c.name = f[8];
                t.countries.add(c);
                break;
            case "access":
                String[] a = line.split("\\s+", 4);
                t.access.computeIfAbsent(a[1], k -> new ArrayList<>()).add(a.length > 3 ? new String[] {a[2], a[3]} : new String[] {a[2]});
                break;
            case "promo":
                t.promo.add(line.substring(6).trim());
                break;
            default:
                throw new IllegalStateException(FILE + ": unknown entry: " + line);
            }
        }
        return t;
    }

    /** The country whose prefix is the longest start of these international digits, or null. */
    Country country(String number) {
        Country found = null;
        for (Country c : countries) {
            if (number.startsWith(c.prefix) && number.length() > c.prefix.length()
                    && (found == null || c.prefix.length() > found.prefix.length())) {
                found = c;
            }
        }
        return found;
    }

    Country countryByIso(String iso) {
        for (Country c : countries) {
            if (c.iso.equalsIgnoreCase(iso)) {
                return c;
            }
        }
        return null;
    }

    /** The account currency, or the first one of the file (the euro) when it is not listed. */
    Currency currency(String code) {
        Currency cur = currencies.get(code);
        return cur != null ? cur : currencies.values().iterator().next();
    }
}
