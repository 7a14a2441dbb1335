-- Setup of the database stand-in: one GeoRaster table, its raster data table (RDT) and three
-- initialised GeoRaster objects (raster ids 1 to 3, no raster data yet).
-- Run: mvn -q compile exec:java -Dexec.mainClass=standin.db.ScriptRunner -Dexec.args="localhost 1521 ORCL scott tiger stubs/sql/setup.sql"
-- The two drops make the script repeatable; on a new database they report that the tables do not exist.
drop table IMAGES;
drop table IMAGES_RDT;

create table IMAGES (ID number, GEOR sdo_georaster);
create table IMAGES_RDT of sdo_raster;

insert into IMAGES values (1, sdo_geor.init('IMAGES_RDT', 1));
insert into IMAGES values (2, sdo_geor.init('IMAGES_RDT', 2));
insert into IMAGES values (3, sdo_geor.init('IMAGES_RDT', 3));
commit;
