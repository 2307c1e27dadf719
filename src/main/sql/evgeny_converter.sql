-- The converter's bundled database: schema and data. The build turns it into assets/evgeny_converter.db.
-- Names come in 17 languages (descr_<locale>), a NULL name falls back to English.
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

CREATE TABLE language (_id INTEGER PRIMARY KEY, locale_id TEXT, language_descr TEXT, is_active TEXT DEFAULT 'Y');
INSERT INTO language (_id, locale_id, language_descr) VALUES (1, 'en', 'English'), (2, 'de', 'Deutsch');

CREATE TABLE modes (_id INTEGER PRIMARY KEY, descr_en TEXT, descr_ca TEXT, descr_cs TEXT, descr_da TEXT, descr_de TEXT, descr_gb TEXT, descr_es TEXT, descr_fr TEXT, descr_he TEXT, descr_it TEXT, descr_ja TEXT, descr_nl TEXT, descr_pl TEXT, descr_ru TEXT, descr_zh TEXT, descr_el TEXT, descr_fi TEXT, is_active TEXT DEFAULT 'Y');
INSERT INTO modes (_id, descr_en, descr_de) VALUES (1, 'Standard', 'Standard'), (2, 'Scientific', 'Wissenschaftlich');

CREATE TABLE result_modes (_id INTEGER PRIMARY KEY, descr_en TEXT, descr_ca TEXT, descr_cs TEXT, descr_da TEXT, descr_de TEXT, descr_gb TEXT, descr_es TEXT, descr_fr TEXT, descr_he TEXT, descr_it TEXT, descr_ja TEXT, descr_nl TEXT, descr_pl TEXT, descr_ru TEXT, descr_zh TEXT, descr_el TEXT, descr_fi TEXT, is_active TEXT DEFAULT 'Y');
INSERT INTO result_modes (_id, descr_en, descr_de) VALUES (1, 'Classic', 'Klassisch'), (2, 'All', 'Alle');

CREATE TABLE precisions (_id INTEGER PRIMARY KEY, value TEXT);
INSERT INTO precisions VALUES (1, '0'), (2, '1'), (3, '2'), (4, '3'), (5, '4'), (6, '5'), (7, '6'), (8, '7'), (9, '8'), (10, '9'), (11, '10');

-- Groups of measures, unit categories and clothes areas alike
CREATE TABLE category (_id INTEGER PRIMARY KEY, descr_en TEXT, descr_ca TEXT, descr_cs TEXT, descr_da TEXT, descr_de TEXT, descr_gb TEXT, descr_es TEXT, descr_fr TEXT, descr_he TEXT, descr_it TEXT, descr_ja TEXT, descr_nl TEXT, descr_pl TEXT, descr_ru TEXT, descr_zh TEXT, descr_el TEXT, descr_fi TEXT, is_active TEXT DEFAULT 'Y', is_custom TEXT DEFAULT 'N');
INSERT INTO category (_id, descr_en, descr_de) VALUES
  (1, 'Common', 'Allgemein'), (2, 'Engineering', 'Technik'), (3, 'Finance', 'Finanzen'),
  (4, 'Metric', 'Metrisch'), (5, 'Imperial', 'Angloamerikanisch'), (6, 'Currencies', 'Währungen'),
  (7, 'Shoes', 'Schuhe'), (8, 'Europe', 'Europa'), (9, 'USA', 'USA'), (10, 'UK', 'Großbritannien');
INSERT INTO category (_id, descr_en, descr_de, is_custom) VALUES
  (11, 'Custom', 'Eigene', 'Y'), (12, 'Custom Units', 'Eigene Einheiten', 'Y');

CREATE TABLE measure_general (_id INTEGER PRIMARY KEY, _id_str TEXT, group_id INTEGER, descr_en TEXT UNIQUE, descr_ca TEXT, descr_cs TEXT, descr_da TEXT, descr_de TEXT, descr_gb TEXT, descr_es TEXT, descr_fr TEXT, descr_he TEXT, descr_it TEXT, descr_ja TEXT, descr_nl TEXT, descr_pl TEXT, descr_ru TEXT, descr_zh TEXT, descr_el TEXT, descr_fi TEXT, is_active TEXT DEFAULT 'Y', is_custom TEXT DEFAULT 'N');
INSERT INTO measure_general (_id, _id_str, group_id, descr_en, descr_de) VALUES
  (1, 'length', 1, 'Length', 'Länge'),
  (2, 'weight', 1, 'Weight', 'Gewicht'),
  (3, 'temperature', 1, 'Temperature', 'Temperatur'),
  (4, 'fuel_consumption', 2, 'Fuel Consumption', 'Kraftstoffverbrauch'),
  (5, 'currency', 3, 'Currency', 'Währung');

-- ratio: units per base unit. Temperature adds coeff_1 as an offset, is_opposite units are reciprocal (km/l against l/100 km).
-- Currency ratios are units per US dollar, replaced by the rates server's.
CREATE TABLE measure (_id INTEGER PRIMARY KEY, measure_id INTEGER, category_id INTEGER, ratio REAL,
  is_opposite TEXT DEFAULT 'N', coeff_1 REAL DEFAULT 0, coeff_2 REAL DEFAULT 0, descr_long_en TEXT, descr_long_ca TEXT, descr_long_cs TEXT, descr_long_da TEXT, descr_long_de TEXT, descr_long_gb TEXT, descr_long_es TEXT, descr_long_fr TEXT, descr_long_he TEXT, descr_long_it TEXT, descr_long_ja TEXT, descr_long_nl TEXT, descr_long_pl TEXT, descr_long_ru TEXT, descr_long_zh TEXT, descr_long_el TEXT, descr_long_fi TEXT, descr_short_en TEXT, descr_short_ca TEXT, descr_short_cs TEXT, descr_short_da TEXT, descr_short_de TEXT, descr_short_gb TEXT, descr_short_es TEXT, descr_short_fr TEXT, descr_short_he TEXT, descr_short_it TEXT, descr_short_ja TEXT, descr_short_nl TEXT, descr_short_pl TEXT, descr_short_ru TEXT, descr_short_zh TEXT, descr_short_el TEXT, descr_short_fi TEXT,
  is_active TEXT DEFAULT 'Y', is_custom TEXT DEFAULT 'N');
INSERT INTO measure (_id, measure_id, category_id, ratio, descr_long_en, descr_long_de, descr_short_en) VALUES
  (1, 1, 4, 1, 'Meter', 'Meter', 'm'),
  (2, 1, 4, 0.001, 'Kilometer', 'Kilometer', 'km'),
  (3, 1, 4, 100, 'Centimeter', 'Zentimeter', 'cm'),
  (4, 1, 5, 39.37007874, 'Inch', 'Zoll', 'in'),
  (5, 1, 5, 3.280839895, 'Foot', 'Fuß', 'ft'),
  (6, 1, 5, 0.000621371192, 'Mile', 'Meile', 'mi'),
  (7, 2, 4, 1, 'Kilogram', 'Kilogramm', 'kg'),
  (8, 2, 4, 1000, 'Gram', 'Gramm', 'g'),
  (9, 2, 5, 2.20462262, 'Pound', 'Pfund', 'lb'),
  (10, 2, 5, 35.27396195, 'Ounce', 'Unze', 'oz'),
  (14, 4, 4, 1, 'Liters per 100 km', 'Liter pro 100 km', 'l/100 km'),
  (19, 5, 6, 1, 'US Dollar', 'US-Dollar', 'USD'),
  (20, 5, 6, 0.92, 'Euro', 'Euro', 'EUR'),
  (21, 5, 6, 0.79, 'British Pound', 'Britisches Pfund', 'GBP'),
  (22, 5, 6, 150, 'Japanese Yen', 'Japanischer Yen', 'JPY'),
  (23, 5, 6, 0.88, 'Swiss Franc', 'Schweizer Franken', 'CHF');
INSERT INTO measure (_id, measure_id, category_id, ratio, coeff_1, descr_long_en, descr_long_de, descr_short_en) VALUES
  (11, 3, 4, 1, 0, 'Celsius', 'Celsius', '°C'),
  (12, 3, 5, 1.8, 32, 'Fahrenheit', 'Fahrenheit', '°F'),
  (13, 3, 4, 1, 273.15, 'Kelvin', 'Kelvin', 'K');
INSERT INTO measure (_id, measure_id, category_id, ratio, is_opposite, descr_long_en, descr_long_de, descr_short_en) VALUES
  (15, 4, 4, 100, 'Y', 'Kilometers per liter', 'Kilometer pro Liter', 'km/l'),
  (16, 4, 5, 235.2145833, 'Y', 'Miles per gallon (US)', 'Meilen pro Gallone (US)', 'mpg');

CREATE TABLE clothes_general (_id INTEGER PRIMARY KEY, _id_str TEXT, group_id INTEGER, descr_en TEXT, descr_ca TEXT, descr_cs TEXT, descr_da TEXT, descr_de TEXT, descr_gb TEXT, descr_es TEXT, descr_fr TEXT, descr_he TEXT, descr_it TEXT, descr_ja TEXT, descr_nl TEXT, descr_pl TEXT, descr_ru TEXT, descr_zh TEXT, descr_el TEXT, descr_fi TEXT, is_active TEXT DEFAULT 'Y', is_custom TEXT DEFAULT 'N');
INSERT INTO clothes_general (_id, _id_str, group_id, descr_en, descr_de) VALUES
  (1, 'mens_shoes', 7, 'Men''s Shoes', 'Herrenschuhe'),
  (2, 'womens_shoes', 7, 'Women''s Shoes', 'Damenschuhe');

-- The n-th size of one area matches the n-th size of every other area
CREATE TABLE clothes (_id INTEGER PRIMARY KEY, clothes_id INTEGER, category_id INTEGER, size TEXT, is_active TEXT DEFAULT 'Y');
INSERT INTO clothes (clothes_id, category_id, size) VALUES
  (1, 8, '40'), (1, 8, '41'), (1, 8, '42'), (1, 8, '43'), (1, 8, '44'), (1, 8, '45'),
  (1, 9, '7'), (1, 9, '8'), (1, 9, '9'), (1, 9, '10'), (1, 9, '11'), (1, 9, '12'),
  (1, 10, '6'), (1, 10, '7'), (1, 10, '8'), (1, 10, '9'), (1, 10, '10'), (1, 10, '11'),
  (2, 8, '36'), (2, 8, '37'), (2, 8, '38'), (2, 8, '39'), (2, 8, '40'), (2, 8, '41'),
  (2, 9, '5.5'), (2, 9, '6.5'), (2, 9, '7.5'), (2, 9, '8.5'), (2, 9, '9'), (2, 9, '10'),
  (2, 10, '3.5'), (2, 10, '4.5'), (2, 10, '5.5'), (2, 10, '6.5'), (2, 10, '7'), (2, 10, '8');
