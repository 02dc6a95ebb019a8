#!/usr/bin/env python3
"""Prepara el build de Maven para Android sin Gradle.

  preparar.py DIR                     clases de los AAR en DIR/classes, recursos con aapt1 en
                                      DIR/resources.ap_, clases R de las librerías, fuentes para Kotlin, kapt y javac
  preparar.py DIR --despues-de-kapt   quita los _Impl que kapt genera y que src/main/java ya tiene

aapt1 (Debian, framework API 29) no acepta los res/ de los AAR tal cual: cada copia se reescribe antes.
"""
import os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

RAIZ = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
FUENTES = os.path.join(RAIZ, "src", "main", "java")
APP_RES = os.path.join(RAIZ, "src", "main", "res")
MANIFIESTO = os.path.join(RAIZ, "src", "main", "AndroidManifest.xml")
R_APP = os.path.join(FUENTES, "gt", "luisalbizures", "gastochapin", "R.java")
PAQUETE = "gt.luisalbizures.gastochapin"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
ANDROID = "http://schemas.android.com/apk/res/android"
AAPT = "http://schemas.android.com/aapt"
ET.register_namespace("android", ANDROID)
ET.register_namespace("app", "http://schemas.android.com/apk/res-auto")
ET.register_namespace("tools", "http://schemas.android.com/tools")
ET.register_namespace("aapt", AAPT)


def copiar_fuentes(destino, omitir):
    shutil.rmtree(destino, ignore_errors=True)
    for base, _, archivos in os.walk(FUENTES):
        for nombre in archivos:
            origen = os.path.join(base, nombre)
            if omitir(nombre):
                continue
            final = os.path.join(destino, os.path.relpath(origen, FUENTES))
            os.makedirs(os.path.dirname(final), exist_ok=True)
            shutil.copy2(origen, final)


def publicos_del_framework():
    """Los recursos que la API 29 hace públicos: {(tipo, nombre)}."""
    salida = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
    publicos = set()
    for m in re.finditer(r"spec resource 0x\w+ android:(\w+)/([\w.]+): flags=0x(\w+)", salida):
        if int(m.group(3), 16) & 0x40000000:
            publicos.add((m.group(1), m.group(2)))
    return publicos


class Reescritor:
    """Reescribe una copia de los res/ de los AAR para aapt1."""

    def __init__(self, publicos):
        self.publicos = publicos
        self.macros = {}
        self.estilos = set()
        self.ids_en_values = set()
        self.ids_usados = set()
        self.renombrados = set()
        self.generados = 0

    def ref_valida(self, texto):
        for tipo, nombre in re.findall(r"[@?]\*?android:(?:(\w+)/)?([\w.]+)", texto or ""):
            if (tipo or "attr", nombre) not in self.publicos:
                return False
        return True

    def attr_valido(self, clave):
        if clave.startswith("{%s}" % ANDROID):
            return ("attr", clave.split("}")[1]) in self.publicos
        return not clave.startswith("{%s}" % AAPT)

    def leer(self, res_dirs):
        for res in res_dirs:
            for carpeta in os.listdir(res):
                if not carpeta.startswith("values"):
                    continue
                for archivo in os.listdir(os.path.join(res, carpeta)):
                    raiz = ET.parse(os.path.join(res, carpeta, archivo)).getroot()
                    for e in raiz:
                        nombre = e.get("name")
                        if e.tag == "macro":
                            self.macros[nombre] = (e.text or "").strip()
                        elif e.tag == "style":
                            self.estilos.add(nombre)
                        elif e.tag == "id" or (e.tag == "item" and e.get("type") == "id"):
                            self.ids_en_values.add(nombre)

    def texto(self, t):
        if t and "@macro/" in t:
            t = re.sub(r"@macro/([\w.]+)", lambda m: self.macros[m.group(1)], t)
        if t:
            self.ids_usados.update(re.findall(r"@\+?id/([\w.]+)", t))
        return t

    def elemento(self, e, carpeta_destino, prefijo):
        for clave in list(e.attrib):
            if not self.attr_valido(clave) or not self.ref_valida(e.attrib[clave]):
                del e.attrib[clave]
            else:
                e.attrib[clave] = self.texto(e.attrib[clave])
        e.text = self.texto(e.text)
        for hijo in list(e):
            if hijo.tag == "{%s}attr" % AAPT:
                # Recurso en línea: pasa a un archivo propio
                self.generados += 1
                nombre = "%s_aapt_%d" % (prefijo, self.generados)
                interno = [h for h in hijo if isinstance(h.tag, str)][0]
                self.elemento(interno, carpeta_destino, prefijo)
                ET.ElementTree(interno).write(os.path.join(carpeta_destino, nombre + ".xml"), encoding="utf-8",
                                              xml_declaration=True)
                attr = hijo.get("name")
                if attr.startswith("android:") and ("attr", attr[8:]) in self.publicos:
                    e.set("{%s}%s" % (ANDROID, attr[8:]), "@%s/%s" % (os.path.basename(carpeta_destino).split("-")[0], nombre))
                e.remove(hijo)
            else:
                self.elemento(hijo, carpeta_destino, prefijo)

    def values(self, raiz):
        for e in list(raiz):
            nombre = e.get("name", "")
            if e.tag == "macro" or (nombre.startswith("android:") and e.tag != "attr"):
                raiz.remove(e)
                continue
            if e.tag == "id":
                e.tag, e.attrib = "item", {"type": "id", "name": nombre}
                e.text = None
            elif e.tag == "dimen" and (e.text or "").strip().endswith("%"):
                e.tag = "item"
                e.set("type", "dimen")
                e.set("format", "fraction")
            elif e.tag == "style":
                padre = e.get("parent")
                if padre is not None and not self.ref_valida(padre):
                    e.set("parent", "")
                elif padre is None and "." in nombre and nombre.rsplit(".", 1)[0] not in self.estilos:
                    e.set("parent", "")
                for item in list(e):
                    n = item.get("name", "")
                    valido = (not n.startswith("android:") or ("attr", n[8:]) in self.publicos)
                    if not valido or not self.ref_valida(item.text):
                        e.remove(item)
                    else:
                        item.text = self.texto(item.text)
            elif e.tag == "declare-styleable":
                vistos = set()
                for attr in list(e):
                    n = attr.get("name", "")
                    if n.startswith("android:") and ("attr", n[8:]) not in self.publicos:
                        attr.set("name", "android_" + n[8:])
                        n = attr.get("name")
                        self.renombrados.add(n)
                    if n.startswith("android"):
                        attr.attrib.pop("format", None)
                    if n in vistos:
                        e.remove(attr)
                    vistos.add(n)
            elif not self.ref_valida(e.text) and e.tag != "attr":
                raiz.remove(e)
                continue
            else:
                for hijo in list(e):
                    if not self.ref_valida(hijo.text):
                        e.remove(hijo)
                e.text = self.texto(e.text)

    def copiar(self, origen, destino, prefijo):
        for carpeta in os.listdir(origen):
            v = re.search(r"-v(\d+)$", carpeta)
            if v and int(v.group(1)) > 29:
                continue
            os.makedirs(os.path.join(destino, carpeta), exist_ok=True)
            for archivo in os.listdir(os.path.join(origen, carpeta)):
                ruta, final = os.path.join(origen, carpeta, archivo), os.path.join(destino, carpeta, archivo)
                if not archivo.endswith(".xml"):
                    shutil.copy2(ruta, final)
                    continue
                arbol = ET.parse(ruta)
                if carpeta.startswith("values"):
                    self.values(arbol.getroot())
                else:
                    self.elemento(arbol.getroot(), os.path.join(destino, carpeta), prefijo)
                arbol.write(final, encoding="utf-8", xml_declaration=True)

    def ids(self, destino):
        os.makedirs(os.path.join(destino, "values"), exist_ok=True)
        with open(os.path.join(destino, "values", "ids_declarados.xml"), "w") as f:
            f.write("<resources>\n")
            for i in sorted(self.ids_usados - self.ids_en_values):
                f.write('<item type="id" name="%s"/>\n' % i)
            for a in sorted(self.renombrados):
                f.write('<attr name="%s" format="reference|string|integer|boolean|color|float|dimension|fraction"/>\n' % a)
            f.write("</resources>\n")


def recursos_de_app():
    """{(tipo, nombre con '_')} de cada recurso que src/main/res define, y los @+id que usa."""
    definidos, ids = set(), set()
    if not os.path.isdir(APP_RES):
        return definidos, ids
    for carpeta in os.listdir(APP_RES):
        tipo = carpeta.split("-")[0]
        for archivo in os.listdir(os.path.join(APP_RES, carpeta)):
            ruta = os.path.join(APP_RES, carpeta, archivo)
            if tipo == "values":
                if archivo == "public.xml":
                    continue
                for e in ET.parse(ruta).getroot():
                    t = e.get("type") if e.tag == "item" else {"string-array": "array"}.get(e.tag, e.tag)
                    definidos.add((t, e.get("name").replace(".", "_")))
            else:
                definidos.add((tipo, archivo.split(".")[0]))
            if archivo.endswith(".xml"):
                with open(ruta, encoding="utf-8") as f:
                    ids.update(re.findall(r"@\+?id/(\w+)", f.read()))
    return definidos, ids


def public_xml(destino):
    """values/public.xml: cada recurso definido conserva el id que le da el R.java del proyecto."""
    definidos, ids = recursos_de_app()
    estilos = {n.replace(".", "_"): n for n in estilos_de_app()}
    lineas = []
    tipo = None
    with open(R_APP) as f:
        for linea in f:
            m = re.search(r"class (\w+) \{", linea)
            if m and m.group(1) != "R":
                tipo = m.group(1)
            m = re.search(r"int (\w+) = (\d+);", linea)
            if not m:
                continue
            nombre, valor = m.group(1), int(m.group(2))
            if tipo == "id" and nombre in ids:
                lineas.append('<item type="id" name="%s"/>' % nombre)
            elif (tipo, nombre) not in definidos:
                continue
            if tipo == "style":
                nombre = estilos[nombre]
            lineas.append('<public type="%s" name="%s" id="0x%08x"/>' % (tipo, nombre, valor))
    os.makedirs(os.path.join(destino, "values"), exist_ok=True)
    with open(os.path.join(destino, "values", "public.xml"), "w") as f:
        f.write("<resources>\n%s\n</resources>\n" % "\n".join(lineas))


def estilos_de_app():
    for carpeta in os.listdir(APP_RES):
        if carpeta.startswith("values"):
            for archivo in os.listdir(os.path.join(APP_RES, carpeta)):
                for e in ET.parse(os.path.join(APP_RES, carpeta, archivo)).getroot():
                    if e.tag == "style":
                        yield e.get("name")


def leer_r_txt(ruta):
    simbolos = {}
    with open(ruta) as f:
        for linea in f:
            partes = linea.split(None, 3)
            if len(partes) == 4:
                simbolos[(partes[1], partes[2])] = (partes[0], partes[3].strip())
    return simbolos


def clases_r(aars, r_txt_final, destino):
    """Una clase R por paquete de librería, con los símbolos de su R.txt y los valores que dio aapt."""
    finales = leer_r_txt(r_txt_final)
    shutil.rmtree(destino, ignore_errors=True)
    por_paquete = {}
    for paquete, propios in aars:
        por_paquete.setdefault(paquete, set()).update(propios)
    for paquete, propios in por_paquete.items():
        tipos = {}
        for tipo, nombre in sorted(propios):
            clase, valor = finales.get((tipo, nombre), ("int[]" if tipo == "styleable" and "_" not in nombre else "int",
                                                        None))
            if valor is None:
                valor = "{ }" if clase == "int[]" else "0"
            tipos.setdefault(tipo, []).append("    public static %s %s = %s;" % (clase, nombre, valor))
        carpeta = os.path.join(destino, *paquete.split("."))
        os.makedirs(carpeta, exist_ok=True)
        with open(os.path.join(carpeta, "R.java"), "w") as f:
            f.write("package %s;\n\npublic final class R {\n" % paquete)
            for tipo, campos in tipos.items():
                f.write("  public static final class %s {\n%s\n  }\n" % (tipo, "\n".join(campos)))
            f.write("}\n")


def preparar(dir_build):
    aars_dir = os.path.join(dir_build, "aars")
    clases = os.path.join(dir_build, "classes")
    clases_test = os.path.join(dir_build, "test-classes")
    aar_res = os.path.join(dir_build, "aar-res")
    shutil.rmtree(aar_res, ignore_errors=True)
    # Room (kapt) no debe ver los _Impl del proyecto: van aparte, solo para javac
    copiar_fuentes(os.path.join(dir_build, "kotlin-src"), lambda n: n.endswith("_Impl.java"))
    copiar_fuentes(os.path.join(dir_build, "impl-src"), lambda n: not n.endswith("_Impl.java"))
    publicos = publicos_del_framework()
    reescritor = Reescritor(publicos)
    aars, res_dirs = [], []
    for aar in sorted(os.listdir(aars_dir)):
        with zipfile.ZipFile(os.path.join(aars_dir, aar)) as z:
            salida = clases_test if aar.startswith("monitor-") else clases
            for nombre in z.namelist():
                if nombre == "classes.jar" or (nombre.startswith("libs/") and nombre.endswith(".jar")):
                    with z.open(nombre) as jar, zipfile.ZipFile(jar) as zj:
                        for entrada in zj.namelist():
                            if not entrada.endswith("/") and entrada != "META-INF/MANIFEST.MF":
                                zj.extract(entrada, salida)
            paquete = re.search(rb'package="([\w.]+)"', z.read("AndroidManifest.xml")).group(1).decode()
            propios = set()
            if "R.txt" in z.namelist():
                for linea in z.read("R.txt").decode().splitlines():
                    partes = linea.split()
                    if len(partes) >= 3:
                        propios.add((partes[1], partes[2]))
            if propios:
                aars.append((paquete, propios))
            recursos = [n for n in z.namelist() if n.startswith("res/") and not n.endswith("/")]
            if recursos:
                crudo = os.path.join(aar_res, "crudo", aar[:-4])
                for n in recursos:
                    z.extract(n, crudo)
                res_dirs.append((aar[:-4], os.path.join(crudo, "res")))
    reescritor.leer([r for _, r in res_dirs])
    finales = []
    for nombre, res in res_dirs:
        destino = os.path.join(aar_res, "listo", nombre)
        reescritor.copiar(res, destino, re.sub(r"\W", "_", nombre))
        finales.append(destino)
    reescritor.ids(os.path.join(aar_res, "listo", "zz-ids"))
    finales.append(os.path.join(aar_res, "listo", "zz-ids"))

    stand_in(dir_build)
    generado = os.path.join(dir_build, "app-res-publico")
    shutil.rmtree(generado, ignore_errors=True)
    public_xml(generado)
    simbolos = os.path.join(dir_build, "aapt-r")
    os.makedirs(simbolos, exist_ok=True)
    comando = ["aapt", "package", "-f", "--auto-add-overlay", "-M", MANIFIESTO, "-I", FRAMEWORK,
               "-F", os.path.join(dir_build, "resources.ap_"), "-J", simbolos, "--output-text-symbols", simbolos]
    for res in ([APP_RES] if os.path.isdir(APP_RES) else []) + [generado] + finales:
        comando += ["-S", res]
    subprocess.run(comando, check=True)
    clases_r(aars, os.path.join(simbolos, "R.txt"), os.path.join(dir_build, "generated-sources", "r"))

    configuracion = os.path.join(clases_test, "com", "android", "tools")
    os.makedirs(configuracion, exist_ok=True)
    with open(os.path.join(configuracion, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (MANIFIESTO, os.path.join(dir_build, "resources.ap_"), PAQUETE))



def stand_in(dir_build):
    """Certificado del stand-in de stubs/servidor para los hosts que la app llama, el almacén de confianza
    con ese certificado y el archivo de hosts que los apunta a 127.0.0.1 (-Djdk.net.hosts.file)."""
    carpeta = os.path.join(dir_build, "stand-in")
    if os.path.exists(os.path.join(carpeta, "confianza.p12")):
        return
    os.makedirs(carpeta, exist_ok=True)
    hosts = ["api.web3forms.com", "updates.example"]
    with open(os.path.join(carpeta, "hosts"), "w") as f:
        f.write("127.0.0.1 %s\n" % " ".join(hosts))
    keytool = ["keytool", "-noprompt", "-storepass", "standin", "-keypass", "standin"]
    llaves, cert = os.path.join(carpeta, "servidor.p12"), os.path.join(carpeta, "servidor.cer")
    subprocess.run(keytool + ["-genkeypair", "-alias", "servidor", "-keyalg", "RSA", "-keysize", "2048", "-validity",
                              "3650", "-dname", "CN=stand-in", "-ext", "SAN=" + ",".join("dns:" + h for h in hosts),
                              "-keystore", llaves, "-storetype", "PKCS12"], check=True)
    subprocess.run(keytool + ["-exportcert", "-alias", "servidor", "-keystore", llaves, "-file", cert], check=True)
    subprocess.run(keytool + ["-importcert", "-alias", "servidor", "-file", cert, "-keystore",
                              os.path.join(carpeta, "confianza.p12"), "-storetype", "PKCS12"], check=True)


def despues_de_kapt(dir_build):
    generados = os.path.join(dir_build, "generated-sources", "kapt", "compile")
    propios = {n for _, _, archivos in os.walk(FUENTES) for n in archivos}
    apartados = os.path.join(dir_build, "kapt-repetidos")
    os.makedirs(apartados, exist_ok=True)
    for base, _, archivos in os.walk(generados):
        for nombre in archivos:
            if nombre in propios:
                shutil.move(os.path.join(base, nombre), os.path.join(apartados, nombre))


if __name__ == "__main__":
    if "--despues-de-kapt" in sys.argv:
        despues_de_kapt(sys.argv[1])
    else:
        preparar(sys.argv[1])
